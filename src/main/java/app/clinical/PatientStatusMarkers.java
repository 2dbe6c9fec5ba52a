/*
 * Holds the stored list of status alerts for one patient and queues a refresh job when that list
 * may be stale. raiseStatusAlertChange compares the stored record's cache time with the patient's.
 * readFields and writeFields convert the alerts to and from StatusAlert child tags.
 */
package app.clinical;

import java.util.ArrayList;

public class PatientStatusMarkers extends AbstractStorable {
	/**
	 * Null until readFields runs; writeFields and getStatusAlerts rely on it having been read
	 * first.
	 */
	private SmartList<StatusAlert> statusAlerts = null;

    public PatientStatusMarkers() {
    }

    /**
     * Fetches the stored record by REVISION and the patient's uid. When that record was cached at
     * or after the patient's cache time, nothing is queued. A missing record always queues a
     * PatientStatusTask.
     */
    public static void raiseStatusAlertChange(Patient patient) {
        String patientUid = patient.getUniqueId();

        DatabaseService service = DatabaseService.getInstance();
        PatientStatusMarkers patientStatusMarkers = (PatientStatusMarkers)service.findRecord(PatientStatusMarkers.REVISION, patientUid);
        if(patientStatusMarkers != null) {
            DateTime dtCachedPatient = patientStatusMarkers.getDtCached();
            DateTime dtCached = patient.getDtCached();
            if(dtCachedPatient.isSameOrAfter(dtCached)) {
                return;
            }
        }

        PatientStatusTask patientStatusTask = new PatientStatusTask(patientUid);
        JobQueue.getInstance().addJob(patientStatusTask);
    }

	@Override
	public void readFields(XmlTag tag) {
		{
			// Rebuilds the list from every StatusAlert child in document order, replacing any
			// previous list.
			ArrayList alertTags = tag.getChildrenNamed("StatusAlert");
            int size = alertTags.size();
			statusAlerts = new SmartList<StatusAlert>(size);
            for(int i = 0; i < size; ++i) {
                XmlTag alertTag = (XmlTag)alertTags.get(i);
                StatusAlert alert = new StatusAlert();
                alert.processXml(alertTag);
                statusAlerts.add(alert);
            }
		}
	}

    @Override
    public void writeFields(XmlTag tag, boolean blinded) {
        {
            int size = statusAlerts.size();
            for(int i = 0; i < size; ++i) {
                StatusAlert alert = statusAlerts.get(i);
                // Each alert produces its own child tag, written with toRecord(false).
                XmlTag alertTag = alert.toRecord(false);
                tag.addChildTag(alertTag);
            }
        }
    }

    /**
     * Returns a new empty list on each call, so no fields are offered for search.
     */
    @Override
    public SmartList<String> getSearchFields() {
        return(new SmartList<String>());
    }

    public SmartList<StatusAlert> getStatusAlerts() {
        return(statusAlerts);
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return(new PatientStatusMarkers());
    }

    @Override
    public String getTagName() {
		return("PatientStatusMarkers");
    }

    @Override
    public int getRevision() {
        return(REVISION);
    }

    /**
     * Used both as the record type in findRecord and as the value returned by getRevision.
     */
    private static final int REVISION = 55;
}
