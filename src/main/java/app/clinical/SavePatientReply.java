/*
 * Handles the server's reply to saving a patient. isValid runs first as a dry run: it checks that
 * the reply belongs to this patient, then parses the assigned ids without writing anything. It
 * rejects a status 101 reply when dirty events were pending but no Event id came back. readXml
 * then, on status 101, swaps in the stored copy of the patient, commits the id mappings and routes
 * TaskBuilder results to the task screens' handlers. It also saves notifications and queues
 * follow-up saves; any other status is reported as a failure.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class SavePatientReply implements ReplyMessage {

    private Patient patient = null;
    private SmartList<SendTaskReplyHandler> taskHandlers = new SmartList<SendTaskReplyHandler>();
    private SmartList<String> savedDataIds = new SmartList<String>();
    private String savedPatientId = null;

    /**
     * Each task screen must supply a SendTaskReplyHandler, which is kept so TaskBuilder results
     * can be matched to it by task unique id.
     */
    public SavePatientReply(Patient patient, SmartList<SendTaskScreen> taskScreens) {
        this.patient = patient;

        for (int i = 0; i < taskScreens.size(); i++) {
            SendTaskScreen tcs = taskScreens.get(i);
            SendTaskReplyHandler handler = (SendTaskReplyHandler)tcs.getReplyHandler();
            taskHandlers.add(handler);
        }
    }

    /**
     * Joins both id maps into one map keyed "entity~tempId": data ids become "CachedData~" plus
     * the temp id, and type ids join their two parts with "~". Example: the pair (Event, abc)
     * mapped to 42 gives key "Event~abc" with value 42. A data id is included only when
     * assignServerId finds the record.
     */
    private MultiValueMap<String, String> parseAssignedIds(XmlTag ctx, boolean commitToDB) {
        // Parse the assigned Ids
        XmlTag assignedIds = ctx.getSingleChildNamed("AssignedIds");
        UidMapping2 uidMapping = new UidMapping2();
        uidMapping.readFrom(assignedIds);

        HashMap<String, String> dataIds = uidMapping.getDataUidMap();
        HashMap<Pair<String, String>, String> typeIds = uidMapping.getTypeUidMap();

        // Join the assigned ID list into one big list to make life easier later
        MultiValueMap<String, String> joinedIds = new MultiValueMap<String, String>();
        // Add all CachedData
        ArrayList<String> dataKeys = SmartList.keysOf(dataIds);
        for (int i = 0, dks = dataKeys.size(); i < dks; i++) {
            String dataTempId = dataKeys.get(i);
            String dataServerId = dataIds.get(dataTempId);
            if (assignServerId(dataTempId, dataServerId, commitToDB)) {
                joinedIds.put("CachedData~" + dataTempId, dataServerId);
            }
        }

        // Add all the Entity records
        ArrayList<Pair<String, String>> typeKeys = SmartList.keysOf(typeIds);
        for (int i = 0, tks = typeKeys.size(); i < tks; i++) {
            Pair<String, String> typeId = typeKeys.get(i);
            String typeServerId = typeIds.get(typeId);

            joinedIds.put(typeId.getFirst() + "~" + typeId.getSecond(), typeServerId);
        }

        return joinedIds;
    }

    /**
     * Linear search over the handlers; an unknown id is logged and returns null, which readXml
     * skips.
     */
    private SendTaskReplyHandler findTaskHandler(String uid) {
        for (int i = 0; i < taskHandlers.size(); i++) {
            SendTaskReplyHandler handler = taskHandlers.get(i);
            if (handler.getTaskUniqueId().equals(uid)) {
                return handler;
            }
        }

        Logger.logWarning("No task handler found for unique ID: " + uid);

        return null;
    }

    /**
     * Called when the local store save returns false. The patient app notifies the session handler
     * with no message; other apps post a save-failed notification saying the server save succeeded
     * but the device save did not.
     */
    private void notifySaveSuccess() {
        if (AppState.isPatientApp()) {
            Session.notifyHandler(patient, null);
        } else {
            String extraDetails = Localizer
                    .translateSimple("The patient data was saved successfully to the server but failed to save on the device. You should delete the patient from your device and re-retrieve them after going online to ensure the record is up to date.");
            Notification2.notifyPatientSaveFailed(patient, extraDetails);
        }
    }

    private void notifySaveFailure(String message) {
        Logger.logWarning("Patient save failed: " + message);

        if (AppState.isPatientApp()) {
            String friendlyMessage = Localizer.translateSimple("Sorry, a problem has occurred and the information you recorded has not saved.");
            Session.notifyHandler(patient, friendlyMessage);
        } else {
            Notification2.notifyPatientSaveFailed(patient, message);
        }
    }

    private void collectSavedIds(XmlTag ctx) {
        ArrayList<XmlTag> certs = ctx.getChildrenNamed("VaccCertificate");
        for (int i = 0; i < certs.size(); i++) {
            XmlTag cert = certs.get(i);
            String cachedDataId = cert.getAttribute("DataUniqueId", "");
            if (!StringUtils.isEmpty(cachedDataId)) {
                savedDataIds.add(cachedDataId);
            }
        }
    }

    /**
     * Returns false only when no stored data exists for the temp id. With commitToDB, the record
     * is rekeyed to the server id; if that succeeds, its unique id is updated and its binary data
     * is saved by a background job. A failed rekey still returns true.
     */
    private boolean assignServerId(String tempId, String serverId, boolean commitToDB) {
        DatabaseService ds = DatabaseService.getInstance();
        CachedData data = (CachedData)ds.findStorable(50, tempId);

        if (data == null) {
            AppLogger.reportMessage("Trying to assign a serverId for Data with uniqueId " + tempId
                + " but it doesn't exist.");
            return false;
        } else if (commitToDB) {
            if (ds.updateStorable(data, serverId)) {
                data.setUniqueId(serverId);

                // Save the binary data in a background job
                String patientUniqueId = patient.getUniqueId();

                JobQueue jm = JobQueue.getInstance();
                jm.addJob(new SaveBinaryDataTask(patientUniqueId, data));
            }
        }

        return true;
    }

    /**
     * Every joined key contains "~", because parseAssignedIds builds each key that way, so indexOf
     * finds a separator for each one. The check passes when there are no dirty events or when any
     * key's entity part is Event. Otherwise the keys and dirty events are logged and the reply is
     * rejected.
     */
    private boolean checkSavedEvents(MultiValueMap<String, String> joinedIds) {
        SmartList<Event> dirtyEvents = patient.getDirtyEvents();
        if (SmartList.isNullOrEmpty(dirtyEvents)) {
            return true;
        }

        ArrayList<String> assignedIds = joinedIds.keyList();

        for (int i = 0; i < assignedIds.size(); i++) {
            String key = assignedIds.get(i);
            int sepIdx = key.indexOf("~");
            String entityName = key.substring(0, sepIdx);

            if (entityName.equals("Event")) {
                return true;
            }
        }

        Logger.log("Keys assigned by the server:");
        CollectionUtils.logMap(joinedIds);

        ClinicalEntity.dumpEntities("Dirty events", dirtyEvents);

        Logger.logWarning("Tried to save patient, but no dirty events were saved");

        return false;
    }

    public String getSavedPatientId() {
        return savedPatientId;
    }

    public SmartList<String> getSavedDataIds() {
        return savedDataIds;
    }

    @Override
    public boolean isValid(XmlTag tag) {
        String patientId = tag.getAttributeValue("PatientUniqueId");
        String uniqueId = patient.getUniqueId();

        boolean patientIdsMatch;

        patientIdsMatch = (!StringUtils.isBlank(patientId) && patientId.equals(uniqueId));

        if (patientIdsMatch) {
            int statusCode = tag.getInt("StatusCode");

            if (statusCode == 101) {
                // Ids are parsed with commitToDB false, so validation leaves storage untouched.
                // Any exception here is logged and the reply is accepted rather than rejected.
                try {
                    MultiValueMap<String, String> joinedIds = parseAssignedIds(tag, false);
                    return checkSavedEvents(joinedIds);
                } catch (Throwable t) {
                    AppLogger.logInfo("PROBLEM WITH SAVE PATIENT VALIDATION.");
                    AppLogger.logThrowable(t);
                    return true;
                }
            } else {
                return true;
            }
        } else {
            AppLogger.logInfo("ID received from server [" + patientId
                + "] is different to ID on client [" + uniqueId + "]");
        }

        return false;
    }

    @Override
    public void readXml(XmlTag tag) {
        int statusCode = tag.getInt("StatusCode");
        String message = tag.getAttributeValue("Message");

        if (statusCode == 101) {
            String tempId = patient.getUniqueId();

            DatabaseService ds = DatabaseService.getInstance();
            Patient dbPatient = (Patient)ds.findStorable(0,
                    tempId);
            Patient previousPatient = null;

            // Sometimes this might be null
            if (dbPatient != null) {
                // The in-memory patient is kept as previousPatient so it can be unlinked later,
                // and the stored copy becomes the patient that every later step uses.
                previousPatient = patient;

                patient = dbPatient;
                patient.setDirty(false);
                patient.setPendingSave(false);

                DateTime pendingCareEndDate = patient.getPendingCareEndDate();
                MultiValueMap<String, String> joinedIds = parseAssignedIds(tag, true);
                boolean patientIdChanged = false;

                // Only temporary ids starting with "UNSAVED_" are replaced. If a patient is
                // already stored under the new id, the record is left alone, flagged as changed,
                // and downloaded in the background when offline. Otherwise the stored record is
                // rekeyed; a failure is reported but does not stop the rest.
                if (tempId.startsWith("UNSAVED_")) {
                    String uniqueId = patient.getTagName();
                    String newId = ClinicalEntity.substituteUniqueId(uniqueId, tempId, joinedIds);
                    if (DatabaseService.getInstance().containsStorable(0, newId)) {
                        patientIdChanged = true;

                        // Download the patient in the background
                        if (PatientRetrieval.isOffline()) {
                            DownloadPatientsTask rpj = new DownloadPatientsTask(newId);
                            JobQueue jm = JobQueue.getInstance();
                            jm.addJob(rpj);
                        }
                    } else if (!DatabaseService.getInstance().updateStorable(patient, newId)) {
                        AppLogger
                                .reportMessage("Failed to update Patient with UID from server! existing uid="
                                        + tempId + " new uid=" + newId);
                    }
                }

                patient.applyValues(joinedIds);
                patient.getConfirmedAppointments().clear();
                patient.removeDeadEvents();

                // There are task results to handle
                ArrayList<XmlTag> fromTasks = tag.getChildrenNamed("TaskBuilder");

                for (int i = 0; i < fromTasks.size(); i++) {
                    XmlTag tb = fromTasks.get(i);

                    String uid = tb.getAttributeValue("UniqueId");
                    SaveResultHandler taskHandler = findTaskHandler(uid);

                    if (taskHandler != null) {
                        taskHandler.readXml(tb);
                    }
                }

                // The patient is written to the store only when there is no pending care end date,
                // the patient is not deceased and the id did not change; a false result from that
                // save goes to notifySaveSuccess. Otherwise only the save counter is reset, and
                // only when no dirty events remain.
                if (pendingCareEndDate.equals(DateTime.nullDate()) && !patient.isDeceased() && !patientIdChanged) {
                    if (!ds.saveStorable(patient)) {
                        notifySaveSuccess();
                    }
                } else if (SmartList.isNullOrEmpty(patient.getDirtyEvents())) {
                    patient.setSaveCounter(null);
                }
            }

            // Each Notification child becomes a type 1 notification whose message is the server
            // text followed by the patient's details. This runs even when no stored copy was
            // found, using the original patient.
            ArrayList<XmlTag> fromNotes = tag.getChildrenNamed("Notification");
            for (int i = 0, s = fromNotes.size(); i < s; i++) {
                XmlTag notificationXml = fromNotes.get(i);
                String text = notificationXml.getValue();

                Notification2 note = Notification2.createNew();
                note.setType(1);

                StringBuilder msg = new StringBuilder(text);
                patient.appendDetails(msg);

                note.setMessage(msg.toString());

                DatabaseService.getInstance().saveStorable(note);
            }

            collectSavedIds(tag);

            // Read from the patient as it stands after the steps above, which is the stored copy
            // when one was found.
            savedPatientId = patient.getUniqueId();

            if (!SmartList.isNullOrEmpty(patient.getDirtyEvents())) {
                ThreadUtils.executeOnPool(new Runnable() {
                    @Override
                    public void run() {
                        SaveEntityJob.save(patient);
                    }
                });
            }

            if (!AppState.isAccessibilityEnabled()) {
                patient.doUnlink();
            }

            // The instance replaced by the stored copy is unlinked only when the feature flag for
            // the current kind of app is set. previousPatient is null when no stored copy was
            // found.
            boolean isEcFeatureOn = !AppState.isPatientApp() && ClientProperties
                    .isFlagSet(FeatureFlag.FIX_MISSING_UNLINK_PATIENT_NON_AIRMID);
            boolean isAirmFeatureOn = AppState.isPatientApp() && ClientProperties
                    .isFlagSet(FeatureFlag.FIX_MISSING_UNLINK_PATIENT_AIRMID);
            boolean needToUnlink =
                    isEcFeatureOn || isAirmFeatureOn;
            if (needToUnlink && previousPatient != null) {
                previousPatient.doUnlink();
            }
        } else {
            // failed in the server
            notifySaveFailure(message);
        }
    }

    @Override
    public String getTagName() {
        return "SavePatientReply";
    }
}
