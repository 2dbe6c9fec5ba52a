package app.clinical;

import java.util.Comparator;

public class VaccinePartAge {

	/**
	 * This map is filled once, by the static block at class load, and is shared by every caller of
	 * getAllAges.
	 */
	private static MultiValueMap<Long, VaccinePartAge> ageById = new MultiValueMap<Long, VaccinePartAge>();

	private long id = -1;
	private String label = "";
	private long months = -1;
	private long extraDays = -1;

	static {
		createAge(30, Localizer.translateSimple("At Birth"), 0);
		createAge(31, Localizer.translateSimple("2 Months"), 2);
		createAge(32, Localizer.translateSimple("4 Months"), 4);
		createAge(33, Localizer.translateSimple("6 Months"), 6);
		createAge(34, Localizer.translateSimple("9 Months"), 9);
		createAge(35, Localizer.translateSimple("12 Months"), 12);
		createAge(36, Localizer.translateSimple("18 Months"), 18);
		createAge(37, Localizer.translateSimple("24 Months"), 24);
		// The months value alone sets the sort position, not the label.
		createAge(38, Localizer.translateSimple("Primary"), 49);
		createAge(39, Localizer.translateSimple("1 Month"), 1);
		createAge(40, Localizer.translateSimple("3 Months"), 3);
		createAge(41, Localizer.translateSimple("5 Months"), 5);
		createAge(42, Localizer.translateSimple("8 Months"), 8);
		createAge(43, Localizer.translateSimple("3 Years"), 36);
		createAge(44, Localizer.translateSimple("4 Years"), 48);
		createAge(45, Localizer.translateSimple("5 Years"), 60);
		createAge(46, Localizer.translateSimple("6 Years"), 72);
		createAge(47, Localizer.translateSimple("15 Months"), 15);
		// This has the same months as "4 Years" (48), so the two are ordered by id: 44 before 48.
		createAge(48, Localizer.translateSimple("4-6 Years"), 48);
		createAge(49, Localizer.translateSimple("13-16 Years"), 156);
		// The 7 extra days sort this after "8 Months" (id 42), which has the same months value.
		createAgeWithDays(50, Localizer.translateSimple("8 Months 1 Week"), 8, 7);
	}

	private static final Comparator<? super VaccinePartAge> comparator = new Comparator<VaccinePartAge>() {
		@Override
		public int compare(VaccinePartAge lhs, VaccinePartAge rhs) {
			return compareAges(lhs, rhs);
		}
	};

	public static int compareAges(final VaccinePartAge lhs, final VaccinePartAge rhs) {
		// Ages are ordered by months, then extra days, then id. Distinct ids mean two different
		// registered ages never compare as equal.
		long diff = lhs.getMonths() - rhs.getMonths();
		if (diff == 0) {
			diff = lhs.getExtraDays() - rhs.getExtraDays();
			if (diff == 0) {
				diff = lhs.getId() - rhs.getId();
			}
		}
		return (int) diff;
	}

	/**
	 * @see #createAgeWithDays(long, String, long, long)
	 */
	public static VaccinePartAge createAge(final long id, final String label, final long months) {
		return createAgeWithDays(id, label, months, 0);
	}

	/**
	 * Creates the constant and stores it centrally by ID.
	 * @param id to identify the age
	 * @param label readable string to display on screen.
	 * @param months the age in months
	 * @param extraDays to add to extend the given number of months with extra days.
	 * @return an {@link VaccinePartAge} initialised with the given properties.
	 */
	public static VaccinePartAge createAgeWithDays(final long id, final String label,
													final long months, final long extraDays) {
		VaccinePartAge age = new VaccinePartAge(id, label, months, extraDays);
		// A non-null return means the id was already registered. Only a warning is logged, and the
		// new age is still created and returned.
		if (ageById.putLongKey(id, age) != null) {
			Logger.logWarning("Duplicate PxVaccPartAge for type: " + id);
		}
		// More than 31 days is accepted; the call only logs a warning.
		if (extraDays > 31) {
			Logger.logWarning("Adding more than 31 days, increase the number of months instead");
		}
		return age;
	}

	public static SmartList<VaccinePartAge> getAllAges() {
		SmartList<VaccinePartAge> ages = ageById.valueList();
		// The list is re-sorted on every call.
		ages.sortBy(comparator);
		return ages;
	}

	/**
	 * Creates an age.
	 * @param id to identify the age
	 * @param label readable string to display on screen.
	 * @param months the age in months
	 * @param extraDays to add to extend the given number of months with extra days.
	 */
	public VaccinePartAge(final long id, final String label, final long months, final long extraDays) {
		this.id = id;
		this.label = label;
		this.months = months;
		this.extraDays = extraDays;
	}

 	public long getExtraDays() {
		return extraDays;
	}

	public String getLabel() {

		return label;
	}

	public long getMonths() {
		return months;
	}

	public long getId() {
		return id;
	}
}
