package app.clinical;

import java.util.ArrayList;

public final class VisitSaveHandler extends RecordSaveCallback {

	private String visitId = null;

	/**
	 * visitId is captured here. isValid rejects any reply whose UniqueId differs from it.
	 */
	public VisitSaveHandler(Visit visit) {
		super(visit);
		visitId = visit.getUniqueId();
	}

	/**
	 * On failure only a notification is stored.
	 */
	@Override
	public void onFailure(XmlTag root) {
		Notification2 n = Notification2.createNew();
		n.setMessage("There was a problem saving a visit. A task has been created to resolve this problem.");
		DatabaseService.getInstance().saveStorable(n);
	}

	@Override
	public void onFinished(XmlTag root, boolean planned) {
		// Invoke the super method first
		super.onFinished(root, planned);
		final PatientEvent recordEvent = getRecord();
		String patientId = recordEvent.getPatientUniqueId();
		String visitUniqueId = recordEvent.getUniqueId();
		String originalVisitUniqueId = recordEvent.getOriginalUniqueId();
		// If we are getting a new visit ID, then we need to make sure that
		// any other records that fall within this visit have their visitId
		// updated, if the visit ID has changed.
		boolean hasChangedVisitId = (originalVisitUniqueId != null &&
				!visitUniqueId.equals(originalVisitUniqueId));

		if (hasChangedVisitId) {
			if (StringUtils.isEmpty(patientId)) {
				return;
			}

			// If there is a job for the patient, then we need to reflect the
			// visit ID change in it
			final String jobUniqueId = SaveEntityJob.jobUniqueId(0, patientId);
			JobQueue q = JobQueue.getInstance();
			// Visit IDs in the stored patient are rewritten only while a save job for this patient
			// is still queued.
			int matches = q.countMatching(new RecordFilter2() {
				@Override
				public boolean matches(Job job) {
					return job.getUniqueId().equals(jobUniqueId);
				}
			});

			if (matches > 0) {
				DatabaseService ds = DatabaseService.getInstance();
				// Find the patient record
				Patient patient = (Patient) ds.getStorable(0, patientId);
				if (patient == null) {
					return;
				}
				ArrayList<Event> patientRecord = patient.getEventsList();

				// Every event still pointing at the old visit ID is moved to the new one, and the
				// patient is then saved once.
				for (int x = 0, size = patientRecord.size(); x < size; ++x) {
					Event record = patientRecord.get(x);
					String recordVisitId = record.getVisitId();
					if (recordVisitId != null && recordVisitId.equals(originalVisitUniqueId)) {
						record.setVisitId(visitUniqueId);
					}
				}

				// A failed save is only logged and is not retried.
				if (!ds.saveStorable(patient)) {
					AppLogger.logInfo("Failed to save patient after updating visit IDs! Patient uniqueId=" + patientId
							+ " visitUniqueId=" + visitUniqueId);
				}
			}
		}
	}

	@Override
	public boolean isValid(XmlTag root) {
		// Do some extra validation for the visit ID
		String id = root.getAttributeValue("UniqueId");
		boolean isValid = (!StringUtils.isEmpty(id) && id.equals(visitId));

		if (!isValid) {
			AppLogger.logInfo("ID received from server [" + id + "] is different to ID on client ["
					+ visitId + "]");
		}

		return isValid;
	}

	@Override
	public String getReplyTag() {
		return "Visit";
	}

	@Override
	public String getTagName() {
		return "SaveVisitReply";
	}

}
