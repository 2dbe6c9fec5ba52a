/*
 * Builds and parses a request to book one appointment slot. The constructor copies identifiers and
 * slot times from the patient, organisation, session and slot. writeFields puts these in as
 * attributes ahead of the inherited payment fields, and readXml fills in the error code, message,
 * booked slot and role from the reply. Callers read the outcome through isAvailable, getSlot,
 * getRole and getErrorMessage or showErrorIfAny, which only carry reply data once readXml has run.
 */
package app.clinical;

@SuppressWarnings("deprecation")
public class BookAppointmentRequest extends PaymentRecord
{
  private String    uniqueId            = null;
  private String    patientId           = null;
  private String    rotaId              = null;
  private DateTime  startTime                = null;
  private DateTime  endTime                  = null;
  private String    reasonForAppointment = null;
  private String    slotId              = null;
  /**
   * Stays -1 until readXml sets it from ErrorCode; isAvailable needs exactly -1, and
   * getErrorMessage only reports a message for values of 0 or above.
   */
  private long      errorCode = -1;
  private AppointmentEvent slotResult          = null;
  private StaffRole roleResult          = null;
  /**
   * Empty until a reply supplies userFriendlyMessage; when non-empty it takes priority over the
   * message looked up from the error code.
   */
  private String    userFriendlyMessage = "";


  public BookAppointmentRequest(Patient patient,
                                Organisation organisation,
                                ClinicSession destRota,
                                Slot destSlot,
                                String reasonForAppointment)
  {
    super();
    // The value from getOdsId is what writeFields sends as the Id attribute.
    this.uniqueId = organisation.getOdsId();
    this.patientId = patient.getUniqueId();
    this.rotaId = destRota.getSessionId();
    this.startTime = destSlot.getStart();
    this.endTime = destSlot.getEnd();
    this.reasonForAppointment = reasonForAppointment;
    this.slotId = destSlot.getSlotId();
  }

  @Override
  protected void writeFields(XmlTag tag)
  {
    tag.setAttribute("Id", uniqueId);
    tag.setAttribute("patientId", patientId);
    tag.setAttribute("RotaId", rotaId);
    tag.setDateTimeAttr("DtStart", startTime);
    tag.setDateTimeAttr("DtEnd", endTime);

    tag.setAttribute("ReasonForAppointment", reasonForAppointment);
    tag.setAttribute("SlotId", slotId);

    // The booking fields are written first, and the inherited payment fields are then appended to
    // the same tag.
    super.writeFields(tag);
  }

  @Override
  public boolean isValid(XmlTag body)
  {
    return true;
  }

  @Override
  public boolean isNew()
  {
    return false;
  }

  @Override
  public boolean isAvailable()
  {
    return errorCode == -1;
  }

  public AppointmentEvent getSlot()
  {
    return slotResult;
  }

  /**
   * Returns null when no error code is set. Otherwise it returns the server's text, or, if that is
   * empty, the message looked up for the code, with the translated generic text passed as the
   * fallback.
   */
  public String getErrorMessage()
  {
    String ret = null;
    if (errorCode > -1)
    {
      if (StringUtils.isNullOrEmpty(userFriendlyMessage))
      {
        ret = BookingErrorMessages.messageForCode(errorCode,
                                                  Localizer.translateSimple("There was a problem booking the appointment. Please try again later.") );
      }
      else
      {
        ret = userFriendlyMessage;
      }
    }

    return ret;
  }

  public StaffRole getRole()
  {
    return roleResult;
  }

  /**
   * Display the last error to the user
   */
  public boolean showErrorIfAny()
  {
    // Returns true only when a non-empty message was actually shown, so callers can branch on
    // whether the booking failed.
    boolean ret = false;
    String err = getErrorMessage();
    if (!StringUtils.isNullOrEmpty(err))
    {
      Dialogs.showLegacyDefault(err);
      ret = true;
    }
    return ret;
  }

  @Override
  public void readXml(XmlTag body)
  {
    errorCode = body.getLong("ErrorCode");

    body.getAttributeValue("RotaReminder");
    userFriendlyMessage = body.getAttribute("userFriendlyMessage", "");

    XmlTag slotTag = body.getSingleChildNamed("Slot");
    if (slotTag != null)
    {
      slotResult = new AppointmentEvent();
      slotResult.processXml(slotTag);
    }

    XmlTag roleTag = body.getSingleChildNamed("Role");
    if (roleTag != null)
    {
      roleResult = new StaffRole();
      roleResult.processXml(roleTag);
    }

    body.getBooleanOr("NeedsPayment", false);

    // The parent reads its own part of the reply after the booking-specific values have been
    // taken.
    super.readXml(body);
  }

  @Override
  public String getTagName()
  {
    return "BookAppointment";
  }
}
