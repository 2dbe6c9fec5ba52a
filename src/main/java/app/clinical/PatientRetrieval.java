package app.clinical;

/**
 * Handles a PatientRetrievalReply. The status stays -1 until readXml reads it. The patient is
 * non-null only after a status 101 reply has been loaded and has passed the reference scan.
 */
public class PatientRetrieval implements ResponseHandler {

   private String patientUniqueId = null;
   private int status = -1;
   private Patient patient = null; //The loaded patient

   public PatientRetrieval(String patientUniqueId) {
      this.patientUniqueId = patientUniqueId;
   }

   /**
    * Checks whether the patient ID in the reply matches the requested patient ID.
    * @param reader RecordReader object containing all the data read from the server
    * @return true if reply matches current application state
    */
   @Override
   public boolean isValid(XmlTag reader) {
      String idFromServer = reader.getAttributeValue("UniqueId");
      // A null or empty ID from the server never matches, even when the requested ID is also null
      // or empty.
      boolean idFromServerMatchesId = !StringUtils.isNullOrEmpty(idFromServer) && idFromServer.equals(patientUniqueId);
      if (!idFromServerMatchesId) {
         AppLogger.logInfo("ID received from server ["+ idFromServer +"] is different to ID on client ["+patientUniqueId+"]");
      }
      return idFromServerMatchesId;
   }

   public static boolean isOffline() {
      return !AppState.getKeyStore().isOnline();
   }

   private void logUnexpectedStatus() {
      // Unexpected statuses are reported only in the patient app. Other apps just show the
      // message.
      if (!AppState.getDeviceSettings().isPatientApp()) {
         return;
      }
      AppLogger.reportWithMessage("Unexpected patient retrieval status [" + status + "] in the patient app. This will prevent the user from using the app. PatientUniqueId = " + patientUniqueId,
                                 "Status = " + status);
   }

   public String getErrorMessage() {
      String message = "";
      // Statuses 102, 998 and 107 are never reported. Statuses not listed here are always reported
      // through the default branch, whatever the app type.
      switch (status) {
         case 102 :
            message = Localizer.translateSimple("An unknown error occurred.");
            break;
         case 103 :
            message = Localizer.translateSimple("The patient is marked as sensitive.");
            logUnexpectedStatus();
            break;
         case 104 :
            message = Localizer.translateInContext("The patient is not currently registered at this organisation.", "general registration");
            logUnexpectedStatus();
            break;
         case 105 :
            message = Localizer.translateSimple("You do not have the access right to retrieve patients.");
            logUnexpectedStatus();
            break;
         case 106 :
            message = Localizer.translateSimple("Access to this record has been restricted by another user or group.");
            logUnexpectedStatus();
            break;
         case 998 : //This is used internally
            message = Localizer.translateSimple("The patient cannot be retrieved while the record is in use.");
            break;
         case 999 : //This is used internally
            message = Localizer.translateSimple("The patient cannot be retrieved from the server because there is unsaved data on the device.");
            logUnexpectedStatus();
            break;
         case 107 : //The patient references reference data we do not have locally
            message = Localizer.translateSimple("The patient cannot be retrieved as this device is missing some required reference data.");
            break;
         default :
            //This app does not support the returned status
            String debugMessage = "Unknown error retrieving patient in the clinical API. Status = " + status + ", PatientUniqueId = " + patientUniqueId;
            AppLogger.reportMessage(debugMessage);
            message = Localizer.translateSimple("An unknown error occurred.");
            break;
      }
      // The patient app replaces every specific message with a generic one. The switch above still
      // runs first, so any reporting still happens.
      if (AppState.getDeviceSettings().isPatientApp()) {
         message = Localizer.translateSimple("An error occurred while updating from the server. Please try again later.");
      }
      return message;
   }

   public Patient getPatient() {
      return patient;
   }

   public int getStatus() {
      return status;
   }

   /**
    * Reads the xml from the server and updates the patient on the client
    * @param reader RecordReader object containing all the data read from the server
    * @throws BookingException if the reply is malformed
    */
   @Override
   public void readXml(XmlTag reader) throws BookingException {

      String tag = reader.getName();
      
      if (!tag.equals("PatientRetrievalReply"))
         throw new BookingException("Unexpected tag " + tag);

      //Get the status from the XML
      status = reader.getInt("Status");
      // Integer.MIN_VALUE is taken as the marker for a missing Status.
      if (status == Integer.MIN_VALUE)
         throw new BookingException("Missing status");
      Boolean existsButDeleted = RecordService.getInstance().hasLocalChanges(0, patientUniqueId);
      // A null result from hasLocalChanges is treated like true, so an unknown local state also
      // blocks loading.
      boolean continueIfDeleted = existsButDeleted == null || existsButDeleted;

      // Order matters. The local-changes check wins over the current-patient check, and both run
      // before any patient is read.
      if (status == 101 && continueIfDeleted) {
         //Assign an error to avoid writing invalid data to the client
         status = 999;
      }
      // Check whether the current patient is actually the same one as the server is returning 
      else if (Session.isCurrentPatient(patientUniqueId)) {
         // This replaces any server status, error or success, while the patient is the current
         // one.
         status = 998;
      }
      else if (status == 101) {
         //Create a new Patient from the XML
         patient = new Patient();
         XmlTag patientReader = reader.getSingleChildNamed("Patient");
         patient.loadFromXml(patientReader);

         //Check that all the patient references are ok
         if (!EntityReferenceScanner.scanEntity(patient)) {
            status = 107;
            patient.doUnlink();
            patient = null;
         }
         else {
            // Only offline loads are saved here.
            if (isOffline()) {
               //Save the patient to the db immediately when offline
               RecordService.getInstance().saveStorable(patient);
            }
            // The local records for this ID are deleted before the new patient is put into the
            // details cache.
            RecordService.getInstance().deleteInBatches(SmartList.singleton(patientUniqueId), 55);
            PatientDetailsCache.cachePatients(SmartList.singleton(patient));
         }
      }
   }

   @Override
   public String getTagName() {
      // Must stay the same as the tag that readXml checks.
      return "PatientRetrievalReply";
   }
}
