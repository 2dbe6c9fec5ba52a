/*
 * Holds one pending numeric reading (date, value, validator item) and applies batches of them to a
 * patient. removeSatisfied drops entries that the background patient already has. applyAll then
 * creates a linked diagnosis for each remaining entry, sharing one consultation per date within
 * the call. compareTo orders entries by date, then by read code.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Used to hold details of pending auto entries.
 */
public final class PendingAutoEntry implements Comparable {

	private DateTime date = null;
	private Float value = null;
	private NumberValidator item = null;

	public PendingAutoEntry(DateTime date, float value, NumberValidator item) {
		this.date = date;
		this.value = Float.valueOf(value);
		this.item = item;
	}

	/**
	 * The map holds one consultation per date for the current applyAll call. A new consultation is
	 * created under the patient's current episode, given the date and, when the code mapping has
	 * one, a contact method. It is recorded in the map and appended to the patient's events.
	 */
	private Event getOrCreateEntry(Patient p, MultiValueMap<DateTime, Event> consultationsForDate) {

		Event episode = p.getCurrentEventOrCreate();
		DateTime d = getDate();
		Event consultation = consultationsForDate.get(d);
		if (consultation != null) {
			// Consultation should already have been added to patient.
			return consultation;
		}

		consultation = Event.createForEpisode(p, episode);
		consultation.setDtEvent(d);

		String defaultContactMethod =
			CodeMapping.getUniqueCodeValue("PRUNIT_CHOICE_AUTOMATIC_CONSULTATION_METHOD");
		if (!StringUtils.isNullOrEmpty(defaultContactMethod)) {
			consultation.setContactMethodId(defaultContactMethod);
		}

		// The consultation is added to the map first, so later entries with the same date in this
		// batch reuse it instead of creating another.
		consultationsForDate.put(d, consultation);

		p.getEventsList().add(consultation);

		return consultation;
	}

	/**
	 * Walks backwards so that removing index i does not shift entries that have not been visited
	 * yet.
	 */
	public static void removeSatisfied(SmartList<PendingAutoEntry> pending) {

		for (int i = pending.size() - 1; i >= 0; i--) {
			PendingAutoEntry pendingEntry = pending.get(i);
			if (pendingEntry.alreadyExists()) {
				pending.remove(i);
			}
		}
	}

	/**
	 * Uses a new map per call, so entries with the same date get one shared consultation only when
	 * they are applied in the same call.
	 */
	public static void applyAll(Patient patient, SmartList<PendingAutoEntry> pending) {

		MultiValueMap<DateTime, Event> consultationsForDate = new MultiValueMap<DateTime, Event>();
		for (int i = 0; i < pending.size(); i++) {
			PendingAutoEntry pendingEntry = pending.get(i);
			pendingEntry.applyTo(patient, consultationsForDate);
		}
	}

	public void applyTo(Patient p, MultiValueMap<DateTime, Event> consultations) {

		NumberValidator item = getItem();
		String readCode = item.getReadCode();
		Float value = getValue();
		String units = item.getUnits();
		Long type = (long) item.getNumberType();
		Diagnosis diag =
			Diagnosis.createAndLink(readCode, "", p, getOrCreateEntry(p, consultations));
		diag.setValueWithUnits(value.floatValue(), units, type);
	}

	/**
	 * Checks the session's background patient, not a patient passed in. A match needs the same
	 * read code, an equal Float value (Float.equals compares bit patterns) and an equal event
	 * date.
	 */
	public boolean alreadyExists() {

		String readCode = item.getReadCode();

		ArrayList list = Session.getBackgroundPatient().getDiagnoses();
		int len = list.size();
		for (int i = 0; i < len; i++) {
			Diagnosis entry = (Diagnosis) list.get(i);
			String entryCode = entry.getReadCode();
			if (entryCode.equals(readCode) && new Float(entry.getValue()).equals(this.value)) {
				if (entry.getDtEvent().equals(this.date)) {
					return true;
				}
			}
		}

		return false;
	}

	public String describe() {
		short type = item.getNumberType();
		String units = item.getUnits();

		String valueStr = Diagnosis.formatNumber((long) type, value);
		String resultString = valueStr + " " + units;

		String readCode = item.getReadCode();
		String readCodeDesc = ReadCode.getDescription(readCode);

		return readCodeDesc + " - " + resultString;
	}

	/**
	 * Same-date entries are ordered by read code, so "A1" comes before "B2". The value is ignored,
	 * so two entries that differ only in value compare as 0 but are not equal.
	 */
	@Override
	public int compareTo(Object o) {
		PendingAutoEntry pendingEntry = (PendingAutoEntry) o;
		DateTime thisDate = this.getDate();
		DateTime otherDate = pendingEntry.getDate();
		int result = thisDate.compareTo(otherDate);
		if (result != 0) {
			return result;
		}

		NumberValidator thisItem = this.getItem();
		NumberValidator otherItem = pendingEntry.getItem();
		String thisRead = thisItem.getReadCode();
		String otherRead = otherItem.getReadCode();
		return thisRead.compareTo(otherRead);
	}

	public DateTime getDate() {
		return date;
	}

	public NumberValidator getItem() {
		return item;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PendingAutoEntry)) {
			return false;
		}

		PendingAutoEntry pendingEntry = (PendingAutoEntry) obj;
		return date.equals(pendingEntry.date) && value.equals(pendingEntry.value) &&
					 item.equals(pendingEntry.item);
	}

	public Float getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}
}
