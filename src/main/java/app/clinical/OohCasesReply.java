/*
 * Parses a reply that lists OohCase entries. readXml builds one OohCase from each OohCase child
 * tag. It then creates unread notifications for cases whose unique IDs are not already in
 * StorableCache. After that it saves every parsed case and asks Session to cache the patients
 * those cases refer to. removeExistingCases reads pendingCases, so it has to run after parsing has
 * filled it.
 */
package app.clinical;

import java.util.ArrayList;

public final class OohCasesReply implements ReplyMessage {

	/**
	 * Stays null until readXml has run.
	 */
	private SmartList<OohCase> pendingCases = null;

	// Only cases not already held on the device are announced
	private void removeExistingCases() {
		ArrayList<OohCase> list = StorableCache.getPnItems();
		ArrayList<String> existingIds = new SmartList<String>();
		for (int x = 0; x < list.size(); ++x) {
			OohCase c = list.get(x);
			existingIds.add(c.getUniqueId());
		}

		ArrayList<String> dbIdsToRemove = new SmartList<String>();
		SmartList<OohCase> casesToKeep = new SmartList<OohCase>();

		// A case is announced only if its ID is not among the cached IDs. For example, cached {A,
		// B} and received {B, C} produce a notification only for C.
		for (int x = 0; x < pendingCases.size(); ++x) {
			OohCase c = pendingCases.get(x);
			String uniqueId = c.getUniqueId();
			if (!existingIds.contains(uniqueId)) {
				dbIdsToRemove.add(uniqueId);
				casesToKeep.add(c);
			}
		}
		notifyNewCases(casesToKeep);
	}

	public static void fetchPatients(SmartList<OohCase> casesToKeep) {
		final SmartList<String> patientIds = new SmartList<String>();
		for (int x = 0, size = casesToKeep.size(); x < size; ++x) {
			OohCase c = casesToKeep.get(x);
			// addIfAbsent makes sure a patient with several cases is requested only once.
			patientIds.addIfAbsent(c.getPatientUniqueId());
		}
		// Session is not called when no case names a patient.
		if (!patientIds.isEmpty()) {
			Session.cachePatientIds(patientIds, Session.isCacheEnabled());
		}
	}

	private void notifyNewCases(SmartList<OohCase> casesToKeep) {
		int x;
		int size = casesToKeep.size();
		SmartList<Notification2> list = new SmartList<Notification2>();
		for (x = 0; x < size; ++x) {
			OohCase c = casesToKeep.get(x);
			PersonName2 name = c.getName();
			String firstName = name.getFirstName();
			String surname = name.getSurname();
			// The first name and surname are HTML-encoded before they go into the message text.
			String message = "You have a new case downloaded onto your device under the name "
					+ HtmlEntities.encodeHtml(firstName)
					+ " "
					+ HtmlEntities.encodeHtml(surname)
					+ ".";
			Notification2 n = Notification2.createNew();
			n.setType(1);
			n.setMessage(message);
			n.setOohCaseUniqueId(c.getUniqueId());
			n.setRead(false);
			list.add(n);
		}
		// All notifications are saved in one call; the list is empty when no case is new.
		DatabaseService.getInstance().saveStorables(list);
	}

	@Override
	public void readXml(final XmlTag root) throws BookingException {
		ArrayList<XmlTag> tags = root.getChildrenNamed("OohCase");
		int x;
		int size = tags.size();
		pendingCases = new SmartList<OohCase>(size);
		for (x = 0; x < size; ++x) {
			XmlTag tag = tags.get(x);
			OohCase c = new OohCase();
			c.processXml(tag);
			pendingCases.add(c);
		}
		removeExistingCases();
		// Every parsed case is saved, known ones included; only the notifications are filtered.
		DatabaseService.getInstance().saveStorablesOfType(60, pendingCases);
		fetchPatients(pendingCases);
	}

	@Override
	public String getTagName() {
		return "RetrieveMyOohCasesReply";
	}

	@Override
	public boolean isValid(XmlTag root) {
		return true;
	}

}
