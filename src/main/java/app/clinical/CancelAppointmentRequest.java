/*
 * Server request that cancels one appointment. writeFields sends the patient id taken at
 * construction together with the appointment's id and branch. readXml records whether the cancel
 * succeeded and, if it did not, the message meant for the user. Replies are never cached.
 */
package app.clinical;

public class CancelAppointmentRequest extends MessageRequestBase
{
   private String patientId = null;
   private AppointmentEvent appointment = null;
   private boolean saveSuccessful = false;
   private String errorMessage = null;

   public CancelAppointmentRequest(Patient sourcePatient, AppointmentEvent appointment)
   {
      // Only the id is kept, so later changes to the patient object do not affect the request.
      this.patientId = sourcePatient.getUniqueId();
      this.appointment = appointment;
   }

   @Override protected void writeFields(XmlTag msg)
   {
      String appointmentId = appointment.getUniqueId();
      // The appointment's branch id is sent as the "Org" attribute.
      String org = appointment.getBranchId();

      msg.setAttribute("patientId", patientId);
      msg.setAttribute("AppointmentId", appointmentId);
      msg.setAttribute("Org", org);
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public boolean isSaveSuccessful()
   {
      return saveSuccessful;
   }

   @Override public void readXml(XmlTag msg)
   {
      // errorMessage is set only on failure, with an empty string when the reply has no
      // user-facing message. After a successful reply it stays null.
      saveSuccessful = msg.getBooleanAttr("SaveSuccessful");

      if (!saveSuccessful)
         errorMessage = msg.getAttribute("userFriendlyMessage", "");
   }

   @Override public String getTagName()
   {
      return "CancelAppointment";
   }

   @Override public boolean isValid(XmlTag msg)
   {
      return true;
   }

   @Override public boolean isCacheable()
   {
      return false;
   }
}
