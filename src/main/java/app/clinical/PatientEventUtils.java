package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

public class PatientEventUtils {

	/**
	 * Build a map of the diagnosis by read code
	 * 
	 * @return A map of {read code -> [diagnosis list]}, filtered if the user has a list of preferred codes saved in My Progress, without the hidden codes.
	 */
	private static MultiValueMap<String, SmartList<Diagnosis>> buildFilteredMap() {
		HashSet<String> includedCodes = new ExtendedHashSet<String>(PatientEventUtils.getMyProgress()
				.getCodes());

		MultiValueMap<String, SmartList<Diagnosis>> byCode = buildMapByKey();
		HashSet<String> hiddenCodes = getHiddenKeys();

		ArrayList<String> allCodes = byCode.keyList();

		for(int i = 0; i < allCodes.size(); i++){
			String code = allCodes.get(i);
			// An empty My Progress code list means no filtering. Otherwise only the listed codes
			// are kept.
			if (!includedCodes.isEmpty() && !includedCodes.contains(code)) {
				byCode.remove(code);
			}

			// Filter out codes that have a number validator
			if (hiddenCodes.contains(code)) {
				byCode.remove(code);
			}
		}

		return byCode;
	}

	public static SmartList<SmartList<Diagnosis>> getFilteredGroups() {
		MultiValueMap<String, SmartList<Diagnosis>> byCode = buildFilteredMap();

		// Create a list of smart list of diagnosis
		SmartList<SmartList<Diagnosis>> all = SmartList.valuesOf(byCode);

		// Orders the groups by their size.
		all.sortAndMaybeReverse(SmartList.SIZE_OF, true);
		return all;
	}

	/**
	 * Every record of the background patient is cast to Diagnosis. Only valid, active ones are
	 * grouped, keyed by read code.
	 */
	public static MultiValueMap<String, SmartList<Diagnosis>> buildMapByKey() {
		ArrayList all = Session.getBackgroundPatient()
				.getDiagnoses();
		MultiValueMap<String, SmartList<Diagnosis>> byCode = new MultiValueMap<String, SmartList<Diagnosis>>();

		for (int i = 0; i < all.size(); i++) {
			Diagnosis diag = (Diagnosis) all.get(i);
			if (diag.isValid() && diag.isActive()) {
				String code = diag.getReadCode();
				byCode.addValue(code, diag);
			}
		}
		return byCode;
	}

	/**
	 * Get the graph preset 'My Progress'. <br/>
	 * This will create and save the preset if it doesn't currently exist.
	 */
	public static GraphPreset getMyProgress() {
		// On first use the preset is created and saved, so getSingle always has a preset to
		// return.
		SmartList presets = DatabaseService.getInstance()
				.getEntitiesOfType(66);

		if (SmartList.isNullOrEmpty(presets)) {
			GraphPreset graphPreset = GraphPreset.create(
					Localizer.translateSimple("My Progress"),
					new SmartList<String>());
			DatabaseService.getInstance().saveStorable(graphPreset);
			if (presets == null) {
				presets = new SmartList();
			}
			presets.add(graphPreset);
		}
		return (GraphPreset) presets.getSingle();
	}

	public static SmartList<ReadCode> getSortedItems() {
		MultiValueMap<String, SmartList<Diagnosis>> byCode = buildMapByKey();
		ArrayList<String> myKeys = byCode.keyList();
		// Codes that have a number validator are left out here, the same way buildFilteredMap
		// leaves them out.
		myKeys.removeAll(getHiddenKeys());
		SmartList<ReadCode> all = ReadCode.resolveCodes(myKeys);
		all.sortBy(ReadCode.TERM_MAPPER);
		return all;
	}

	private static ExtendedHashSet<String> getHiddenKeys() {
		ExtendedHashSet<String> hidden = new ExtendedHashSet<String>();
		ArrayList<NumberValidator> all = NumberValidator
				.getAll();
		for (int i = 0; i < all.size(); i++) {
			NumberValidator nv = all.get(i);
			// Blank validator keys are skipped so they never hide a code.
			hidden.addNonBlank(nv.getKey());
		}
		return hidden;
	}

	/**
	 * Build a sorted list of Pairs. Each pair is the date of an event and the
	 * diagnosis in effect from it. Eg. <br>
	 * if there are three colonoscopy: one on 01/2015, one on 03/2015 and the
	 * last one on 06/2015 <br>
	 * The pairs would be: [ 01/2015 -> <em>01/2015</em>, 03/2015 -> <em>01/2015</em>,
	 * 03/2015 -> <em>03/2015</em>, 06/2015 -> <em>03/2015</em>, 06/2015 -> <em>06/2015</em>,
	 * max date -> <em>06/2015</em>]
	 * 
	 * @param eve
	 *            : Diagnosis
	 */
	public static SmartList<Pair<DateTime, Diagnosis>> buildEventPairs(
			Diagnosis eve) {
		// eve must have a number validator. Returns null when its key is blank or the patient has
		// no diagnoses with that code.
		String key = eve.getNumberValidator().getKey();

		if (StringUtils.isNullOrBlank(key)) {
			return null;
		}

		SmartList<Diagnosis> diagnosis = Diagnosis.findByCode(
				Session.getBackgroundPatient(), key);

		if (SmartList.isNullOrEmpty(diagnosis)) {
			return null;
		}

		// Sorting by event date is what makes each pair close the previous diagnosis at the next
		// one's date.
		diagnosis.sortBy(AbstractEventLink.DT_EVENT_SORT_KEY);

		SmartList<Pair<DateTime, Diagnosis>> pairs = new SmartList<Pair<DateTime, Diagnosis>>(
				diagnosis.size() * 2);

		Diagnosis current = null;
		Pair<DateTime, Diagnosis> pair;
		// Every event after the first adds two pairs at its own date: the previous diagnosis, then
		// itself. Three events give 1 + 2 + 2 + 1 = 6 pairs, which matches the size * 2 capacity.
		for (int i = 0; i < diagnosis.size(); i++) {
			Diagnosis value = diagnosis.get(i);
			DateTime dtEvent = value.getDtEvent();

			if (current != null) {
				pair = new Pair<DateTime, Diagnosis>(dtEvent, current);
				pairs.add(pair);
			}

			pair = new Pair<DateTime, Diagnosis>(dtEvent, value);
			current = value;
			pairs.add(pair);
		}

		// The last diagnosis stays in effect up to DateTime.maxValue().
		pair = new Pair<DateTime, Diagnosis>(DateTime.maxValue(), current);
		pairs.add(pair);
		return pairs;
	}
}
