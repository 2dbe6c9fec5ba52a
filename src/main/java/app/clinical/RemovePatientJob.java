package app.clinical;

public class RemovePatientJob extends UploadTask {

	/**
	 * The field is null after the no-arg constructor until restoreState sets it.
	 */
	private String patientUniqueId = null;
	
	/**
	 * Creates an empty job; the patient id is set by restoreState.
	 */
	public RemovePatientJob() {
	}
	
	/**
	 * Creates another instance of this class and adds it to 
	 * the job queue.
	 * 
	 * @param patientUniqueId
	 */
	public static void enqueue(String patientUniqueId) {
		UploadTask req = new RemovePatientJob(patientUniqueId);
		JobQueue.getInstance().addJob(req);
	}

	/**
	 * Removes any patient-removing jobs for <i>patientUniqueId</i> that 
	 * are in the queue at the moment.
	 * 
	 * @param patientUniqueId
	 */
	public static void cancelForPatient(final String patientUniqueId) {
		RecordFilter2 toRemove = new RecordFilter2() {
			@Override
			public boolean matches(Job record) {
				if (!(record instanceof RemovePatientJob)) {
					return false;
				}
				RemovePatientJob asRemoval = (RemovePatientJob) record;
				// A null-safe comparison means queued jobs with a null id match a null argument.
				return StringUtils.equalsNullSafe(asRemoval.getPatientUniqueId(), patientUniqueId);
			}
		};
		JobQueue.getInstance().removeJobsMatching(toRemove);
	}
	
	/**
	 * Creates a new RemovePatientJob request for <i>patientUniqueId</i>, 
	 * telling the server that the given patient has been removed from 
	 * this device.
	 * 
	 * @param patientUniqueId
	 */
	public RemovePatientJob(String patientUniqueId) {
		this.patientUniqueId = patientUniqueId;
	}

	/**
	 * Sends a request to the server for this given patient,
	 * using the id that was given at creation.
	 */
	@Override
	public int execute() {
		// unsaved patients are not known to the server
		if (patientUniqueId.startsWith("UNSAVED_")) {
			// Returning 0 finishes the job without contacting the server.
			return 0;
		}
		PatientRemovedRequest req = new PatientRemovedRequest(patientUniqueId);
		int status = ApiClient.send(req).getStatus();
		// These statuses all count as done. Any other status returns 1.
		switch (status) {
		case 4:
		case 5:
		case 6:
		case 0:
			return 0;
		}
		return 1;
	}

	public String getPatientUniqueId() {
		return patientUniqueId;
	}
	
	@Override
	public String getDescription() {
		return "Telling the server that a patient has been removed from this device";
	}

	@Override
	public String getUniqueId() {
		// The identity hash makes every instance distinct, so two jobs for the same patient stay
		// as separate entries.
		return "" + System.identityHashCode(this);
	}

	@Override
	public void restoreState(XmlTag tag) {
		// The attribute name must match the one written by saveState.
		patientUniqueId = tag.getAttributeValue("PatientUniqueId");
	}

	@Override
	public void saveState(XmlTag tag) {
		tag.setAttribute("PatientUniqueId", patientUniqueId);
	}

	@Override
	public int getTypeCode() {
		return 112;
	}
}
