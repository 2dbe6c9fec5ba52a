package app.clinical;

/**
 * Date checks for observation scheduling.
 */
public final class ObservationUtilDates {

    private ObservationUtilDates() {
    }

    /** True when a stored public holiday falls on the date's day. */
    public static boolean isPublicHoliday(DateTime date) {
        return PublicHolidayEvent.hasPublicHolidayOn(date);
    }
}
