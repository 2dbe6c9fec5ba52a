/*
 * Provides translated short labels for time units, and passes status queries to a replaceable
 * StatusQueries delegate. The delegate starts as a NotImplementedProvider, and setDelegate swaps
 * it for all callers. Several queries negate or combine the delegate's answers.
 */
package app.clinical;

public final class TimeLabels {

	/**
	 * Static and shared. Each delegate-based method reads whatever setDelegate last stored.
	 */
	private static StatusQueries delegate = new NotImplementedProvider();

	public static boolean isDelegateEnabled() {
		return delegate.isActive();
	}

	public static String getDelegateText() {
		return delegate.getLabel();
	}

	public static String dayLabel() {
		return Localizer.translateInContext("d", "day abbreviated");
	}

	public static String hourLabel() {
		return Localizer.translateInContext("h", "hour abbreviated");
	}

	public static String minuteLabel() {
		return Localizer.translateInContext("m", "minutes abbreviated");
	}

	public static String secondLabel() {
		return Localizer.translateInContext("s", "seconds abbreviated");
	}

	/**
	 * Passes a null note to the translation.
	 */
	public static String weekLabel() {
		return weekLabel(null);
	}

	public static String weekLabel(String text) {
		return Localizer.translateWithNote("wks", "weeks abbreviated", text);
	}

	public static String yearLabel(String notes) {
		return Localizer.translateWithNote("y", "years of time (not age) abbreviated", notes);
	}

	public static boolean isDelegateText(String val) {
		return delegate.matchesCode(val);
	}

	public static boolean isDelegateFlag() {
		return delegate.isDeleted();
	}

	public static boolean isDelegateMatch(String label) {
		return delegate.containsValue(label);
	}

	public static void setDelegate(StatusQueries delegate) {
		TimeLabels.delegate = delegate;
	}

	public static boolean isNotDelegate() {
		return !delegate.isLocked();
	}

	/**
	 * True only when the delegate is neither enabled nor available.
	 */
	public static boolean isNeitherDelegate() {
		return !delegate.isEnabled() && !delegate.isAvailable();
	}

	public static boolean isNotCurrent() {
		return !delegate.isAvailable();
	}

	/**
	 * True only when the delegate is not required, not selected and not visible.
	 */
	public static boolean isNoneDelegate() {
		return !delegate.isRequired() && !delegate.isSelected() && !delegate.isVisible();
	}

	public static boolean isDelegateActive() {
		return delegate.isReadOnly();
	}

	/**
	 * Returns the same result as isDelegateFlag, which is the delegate's isDeleted.
	 */
	public static boolean isDelegateDefault() {
		return isDelegateFlag();
	}
}
