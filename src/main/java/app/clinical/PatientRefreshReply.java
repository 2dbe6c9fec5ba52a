/*
 * Parses a server refresh reply for one entity type, named by the reply's tag, and saves the
 * refreshed entities locally. On status 101 it builds Patient objects from Patient children and a
 * session entity from each other child, skipping any whose stored copy is dirty, then links each
 * session to its patient by id. Ids the caller asked for that the server did not send back are
 * logged and reported. The batch is saved only if three checks all pass; otherwise the reply is
 * marked failed, and isSuccess and isFailed expose the outcome.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PatientRefreshReply implements ReplyMessage {

	private HashMap<String, Patient> patientsById = null;
	private String tagName = null;
	private SmartList refreshIds = null;
	private boolean success = false;
	private boolean failed = false;

	public PatientRefreshReply(String tagName, SmartList refreshIds) {
		this.tagName = tagName;
		this.refreshIds = refreshIds;
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String getTagName() {
		return tagName;
	}

	@Override
	public void readXml(XmlTag xml) throws BookingException {

		int status = xml.getInt("Status");
		// Any status other than 101 leaves both success and failed false and nothing is parsed.
		success = (status == 101);

		if (success) {
			patientsById = new HashMap<String, Patient>();
			SmartList refreshed = new SmartList();
			// The type id comes from the reply tag's name and applies to every non-Patient child.
			int typeId = ApiRouteCodec.toTypeId(xml.getName());
			ArrayList items = xml.getChildren();
			for (int count = 0; count < items.size(); count++) {
				XmlTag itemNode = (XmlTag) items.get(count);
				String itemType = itemNode.getName();
				if (itemType.equals("Patient")) {
					Patient patient = new Patient();
					patient.processXml(itemNode);
					// Patients parsed from the reply are flagged as coming from the server and
					// unmodified.
					patient.setModified(false);
					patient.setFromServer(true);
					String patientId = patient.getUniqueId();
					patientsById.put(patientId, patient);
				} else {
					String uniqueId = itemNode.getAttributeValue("UniqueId");
					// Removes each returned id from the list passed to the constructor, so
					// whatever remains afterwards is what the server did not send back.
					refreshIds.remove(uniqueId);
					boolean isDirty = false;
					// Only type 5 is checked for a local copy; for that type a dirty stored entity
					// is kept and the server's version of it is dropped.
					if (isRefreshType(typeId)) {
						DatabaseService dbService = DatabaseService.getInstance();
						Storable storable = dbService.findStorable(typeId, uniqueId);
						if (storable != null) {
							isDirty = storable.getDirty();
						}
					}
					if (!isDirty) {
						// A new entity instance is created for the type id and cast to
						// PatientSession before the node is parsed into it.
						PatientSession session = (PatientSession) DatabaseService.entityForId(typeId);
						session.processXml(itemNode);
						refreshed.add(session);
						if (session instanceof PrunitChoice) {
							PrunitChoice choice = (PrunitChoice) session;
							PrunitChoice.cacheIfTypeTracked(choice);
							if (choice.getName() == null) {
								AppLogger.logInfo("Null name on prunitchoice!");
							}
						}
					}
				}
			}

			HashSet<String> patientIds = new ExtendedHashSet<>();
			// Linking waits until every child is parsed because Patient nodes may come after the
			// sessions that refer to them; a patient id not present in the reply gives the session
			// a null patient.
			for (int count = 0; count < refreshed.size(); count++) {
				PatientSession session = (PatientSession) refreshed.get(count);
				String patientId = session.getPatientUniqueId();
				if (!StringUtils.isEmpty(patientId)) {
					session.setPatient(patientsById.get(patientId));
					patientIds.add(patientId);
				}
			}

			if (!SmartList.isEmpty(refreshIds)) {
				AppLogger.logInfo("Asked the server for the following UIDs for [" + tagName + "] but it didn't send them back:");
				SmartList.dumpVector(refreshIds);
				AppLogger.reportMessage("Server didn't give me my refreshes for some unique ids");
			}

			// The && chain short-circuits: if the reference scan returns false, template caching
			// and the details check are not run. All three must return true for the save to go
			// ahead.
			boolean needsRefresh = EntityReferenceScanner.scanEntityList(refreshed) && TemplateCacheTask2.cacheTemplateEntries(refreshed) && PatientDetailsCache.needsRefresh(patientIds);

			if (needsRefresh) {
				// The time is taken before saving and passed to logBatchInsert with the batch.
				long time = System.currentTimeMillis();
				if (!CollectionUtils.isNullOrEmpty(refreshed)) {
					boolean saveSuccess = DatabaseService.getInstance().saveEntities(refreshed);
					if (!saveSuccess) {
						AppLogger.reportMessage("Failed to save refreshables " + refreshed);
					}
				}
				IndexedRefreshTable.logBatchInsert(time, typeId, refreshed);
			} else {
				// Turns an otherwise parsed reply into a failure, so callers see isFailed true and
				// isSuccess false.
				this.success = false;
				this.failed = true;
			}

		}
	}

	private boolean isRefreshType(int typeId) {
		return typeId == 5;
	}

	@Override
	public boolean isValid(XmlTag xml) {
		return true;
	}

}
