/*
 * Parses an appointment-list reply for one staff member. isValid accepts the reply only when its
 * StaffUniqueId equals the id given to the constructor. readXml first reads every child,
 * collecting Patient entries into a map and appointments from AppointmentList entries, and only
 * then links each appointment to its patient, so a Patient element may come before or after the
 * appointments. An appointment whose patient id names no Patient in the reply is dropped, and a
 * notification about it is saved instead. The kept appointments, the last-retrieved time and the
 * changes-only flag are then stored through the ProcessedListReply setters.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public final class AppointmentListReplyHandler extends ProcessedListReply
{
   /**
    * The id sent with the request; isValid compares the reply's StaffUniqueId against it.
    */
   private String staffUniqueId = null;

   public AppointmentListReplyHandler(String requestStaffUniqueId)
   {
      super("AppointmentListReply");
      staffUniqueId = requestStaffUniqueId;
   }

   /**
    * Each Rota child is read, and every child of a Rota is parsed as an AppointmentEvent whatever
    * its tag name. A reply with two Rotas of three events each therefore adds six appointments, in
    * document order.
    */
   private void addAppointments(XmlTag listElement, SmartList<PatientSession> list)
   {
      ArrayList children = listElement.getChildrenNamed("Rota");

      int rotaCount = children.size();

      for(int i = 0; i < rotaCount; i++)
      {
         XmlTag element = (XmlTag)children.get(i);
         ArrayList events = element.getChildren();
         int count = events.size();

         for(int c = 0; c < count; c++)
         {
            XmlTag eventElement = (XmlTag)events.get(c);
            ClinicalEntity entity = new AppointmentEvent();
            entity.processXml(eventElement);
            list.add((PatientSession)entity);
         }
      }
   }

   public boolean isValid(XmlTag rootElement)
   {
      String requestUniqueId = rootElement.getAttributeValue("StaffUniqueId");

      // An absent or empty id fails, as does any mismatch. With "S1" on the client, a reply with
      // StaffUniqueId="S1" passes, while a reply with no attribute is rejected and logged.
      boolean results = !(StringUtils.isEmpty(requestUniqueId))
            &&  (requestUniqueId.equals(staffUniqueId));

      if (!results)
         AppLogger.logInfo("ID received from server [" + requestUniqueId +
                          "] is different to ID on client [" + staffUniqueId + "]");

      return results;
   }

   public void readXml(XmlTag rootElement) throws BookingException
   {
      SmartList<PatientSession> appointments =  new SmartList<PatientSession>();
      // Keyed by the patient's unique id. If two Patient elements share an id, the later one
      // replaces the earlier.
      HashMap patients = new HashMap();
      ArrayList children = rootElement.getChildren();

      for (int c = 0; c < children.size(); c ++)
      {
         XmlTag element = (XmlTag)children.get(c);
         String tagName = element.getName();

         if (tagName.equals("Patient"))
         {
            ClinicalEntity patient = new Patient();
            patient.processXml(element);
            patients.put(patient.getUniqueId(), patient);

         } else if (tagName.equals("AppointmentList"))
         {
            addAppointments(element, appointments);
         }
         else
         {
            AppLogger.reportMessage("Unexpected tag in AppointmentsList message: " + tagName);
         }
      }

      SmartList<ClinicalEntity> list = new SmartList<ClinicalEntity>();

      int count = appointments.size();
      for(int i = 0; i < count; i++)
      {
         AppointmentEvent appointment = (AppointmentEvent)appointments.get(i);
         String patientId = appointment.getPatientUniqueId();

         boolean addAppointment = false;
         // An appointment with no patient id is kept and has no patient attached.
         if (StringUtils.isEmpty(patientId))
         {
           addAppointment = true;
         }
         else
         {
            Patient patient = (Patient)patients.get(patientId);

            if (patient != null)
            {
               appointment.setPatient(patient);

               addAppointment = true;
            }
         }

         // Reached only when the appointment names a patient id that is not among this reply's
         // Patient elements.
         if (addAppointment == false)
         {
           DateTime startDate = appointment.getStart();

           String staffName = appointment.getStaffName();

           Notification2 notification = Notification2.createNew();

           // The staff name is encoded because it goes into a message that carries <BR> markup.
           staffName = HtmlEntities.encodeHtml(staffName);

           String message = "An appointment has been downloaded for a patient whose registration has not been saved or whose record you are not able to access. The appointment will not display in Mobile Working." +
                                 "<BR><BR>Appointment Details:<BR> Starts at "+ startDate +
                                 "<BR> with "+staffName+"";

           notification.setMessage(message);
           // If the save fails it is only reported, and the appointment is still left out of the
           // list.
           boolean saved = DatabaseService.getInstance().saveStorable(notification);

           if (saved==false)
             AppLogger.reportMessage("CR: 6982357 - Failed to save notification for unhandled appointment " + appointment.getUniqueId());
         }
         else
         {
           list.add(appointment);
         }
      }

      // These are set only after all children are processed, so the list and the timestamp come
      // from the same reply.
      DateTime retrieved = rootElement.getDateTimeAttrLegacy("DtLastRetrieved");
      setLastRetrieved(retrieved);
      setItems(list);
      haveChangesOnly = rootElement.getBooleanAttr("HaveGotChangesOnly");
   }

   public String getTagName()
   {
      return ("AppointmentListReply");
   }

}
