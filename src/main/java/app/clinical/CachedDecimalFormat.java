package app.clinical;

import java.text.DecimalFormat;

/**
 * Static instances of DecimalFormat with common format shapes, to save constantly recreating
 * the same objects with the same pattern.
 */
public final class CachedDecimalFormat extends DecimalFormat {

	/**
	 * These instances are shared by every caller. Changing any of them changes the output
	 * everywhere they are used.
	 */
	private static CachedDecimalFormat groupedWhole = new CachedDecimalFormat(true, 0, true);
	private static CachedDecimalFormat grouped1 = new CachedDecimalFormat(true, 1, true);
	private static CachedDecimalFormat grouped2 = new CachedDecimalFormat(true, 2, true);
	private static CachedDecimalFormat grouped3 = new CachedDecimalFormat(true, 3, true);
	private static CachedDecimalFormat grouped4 = new CachedDecimalFormat(true, 4, true);
	private static CachedDecimalFormat grouped5 = new CachedDecimalFormat(true, 5, true);

	private static CachedDecimalFormat ungroupedWhole = new CachedDecimalFormat(false, 0, true);
	private static CachedDecimalFormat ungrouped1 = new CachedDecimalFormat(false, 1, true);
	private static CachedDecimalFormat ungrouped2 = new CachedDecimalFormat(false, 2, true);
	private static CachedDecimalFormat ungrouped3 = new CachedDecimalFormat(false, 3, true);

	private static CachedDecimalFormat plainWhole = new CachedDecimalFormat(false, 0, false);
	private static CachedDecimalFormat plain1 = new CachedDecimalFormat(false, 1, false);
	private static CachedDecimalFormat plain2 = new CachedDecimalFormat(false, 2, false);
	private static CachedDecimalFormat plain3 = new CachedDecimalFormat(false, 3, false);

	/** Whether the formatter groups digits in the integer part (groups of 3) */
	private boolean grouping = true;

	/** decimal places to show */
	private int decimalPlaces = 0;

	/**
	 * Whether to always show a fixed number of decimal places.
	 * If fixedDecimals is false, the decimal part shows at least one and at most
	 * decimalPlaces digits.
	 * If fixedDecimals is true, the decimal part with is a fixed width.
	 */
	private boolean fixedDecimals = true;

	// Hidden constructor forces static use.
	private CachedDecimalFormat(boolean grouping3digits, int places, boolean fixedDecimals) {
		super();
		grouping = grouping3digits;
		decimalPlaces = places;
		this.fixedDecimals = fixedDecimals;
		buildPattern();
	}

	/**
	 * Get a statically cached instance of the given format, or a new instance if no
	 * cached one matches.
	 * NOTE Cached instances are shared, so they must not be modified.
	 */
	public static CachedDecimalFormat getInstance(boolean groupDigits, int places, boolean fixedPlaces) {
		//noinspection ConstantConditions
		if (fixedPlaces) {
			// Only these pattern combinations are cached: grouped and fixed for 0 to 5 places,
			// ungrouped and fixed for 0 to 3 places, and ungrouped and trimmed for 0 to 3 places.
			if (groupDigits) {
				if (places == 0) return groupedWhole;
				if (places == 1) return grouped1;
				if (places == 2) return grouped2;
				if (places == 3) return grouped3;
				if (places == 4) return grouped4;
				if (places == 5) return grouped5;
			} else {
				if (places == 0) return ungroupedWhole;
				if (places == 1) return ungrouped1;
				if (places == 2) return ungrouped2;
				if (places == 3) return ungrouped3;
			}
		} else {
			if (!groupDigits) {
				if (places == 0) return plainWhole;
				if (places == 1) return plain1;
				if (places == 2) return plain2;
				if (places == 3) return plain3;
			}
		}

		// Any other combination, such as grouped and trimmed, gets a new uncached instance on
		// every call.
		return new CachedDecimalFormat(groupDigits, places, fixedPlaces);
	}

	/**
	 * Format a double with a fixed number of decimal places.
	 */
	public static String formatDouble(boolean groupDigits, int places, double value) {
		CachedDecimalFormat format = getInstance(groupDigits, places, true);
		synchronized (format) {
			return format.format(value);
		}
	}

	/**
	 * Format a float with a fixed number of decimal places.
	 */
	public static String formatFloat(boolean groupDigits, int places, float value) {
		return getInstance(groupDigits, places, true).formatFloatValue(value);
	}

	/**
	 * Format a number, trimming the decimal part if it contains all zeros. To be used for showing
	 * 'simple' numbers. If the result is -0, return 0 rather.
	 * @see #formatDouble(boolean, int, double) - similar, but this one trims the zeroes
	 * @see #formatFloatTrimmed(boolean, int, float)
	 */
	public static String formatDoubleTrimmed(boolean groupDigits, int maxPlaces, double value) {
		int places = maxPlaces;
		// Values outside the int range fail this test even when they are whole. For example, 3e9
		// with maxPlaces 1 formats as "3000000000.0", which the next step trims.
		if (value == (int)value) {
			// optimisation: no need for any decimal format for whole numbers.
			places = 0;
		}
		CachedDecimalFormat format = getInstance(groupDigits, places, false);
		String result;
		synchronized (format) {
			result = format.format(value);
		}
		// The ".0" is removed before the "-0" check. This is why a value such as -0.0001 with 2
		// places, formatted as "-0.0", ends up as "0".
		if (result.endsWith(".0")) {
			result = result.substring(0, result.length() - 2);
		}
		if (result.equals("-0")) {
			result = "0";
		}
		return result;
	}

	/**
	 * See formatDoubleTrimmed
	 * @see #formatDoubleTrimmed
	 */
	public static String formatFloatTrimmed(boolean groupDigits, int maxPlaces, float value) {
		int places = maxPlaces;
		if (value == (int)value) {
			// optimisation: no need for any decimal format for whole numbers.
			places = 0;
		}
		// Unlike formatDoubleTrimmed, the result is returned as formatted, with no ".0" or "-0"
		// removed.
		return getInstance(groupDigits, places, false).formatFloatValue(value);
	}

	/** Depending on the settings this instance was constructed with, build an
	 * appropriate pattern.
	 */
	private void buildPattern() {
		StringBuilder sb = new StringBuilder();
		if (grouping) {
			// For example, grouped with 2 fixed places gives "#,###,##0.00", and ungrouped trimmed
			// with 3 places gives "######0.0##".
			sb.append("#,###,##0");
		} else {
			sb.append("######0");
		}
		if (decimalPlaces > 0) {
			sb.append('.');
			if (fixedDecimals) {
				for (int i=0; i<decimalPlaces; i++) {
					sb.append('0');
				}
			} else {
				sb.append('0');
				// The loop starts at 1 because the first decimal digit is always shown.
				for (int i=1; i<decimalPlaces; i++) {
					sb.append('#');
				}
			}
		}
		// This calls super directly, so building the pattern does not trigger the warning in the
		// override below.
		super.applyPattern(sb.toString());
	}

	/**
	 * Override the set of this method to warn if it's ever used on a PxDecimalFormat,
	 * this may result in unintended side effects.
	 * @see java.text.DecimalFormat#applyPattern(java.lang.String)
	 */
	@Override
	public void applyPattern(String pattern) {
		Logger.logWarning("You probably don't want to call this on a PxDecimalFormat. " +
			"We cache standard decimal formats as statics on this class, so doing this " +
			"will change the pattern for every place that uses this cached decimal format.");
		super.applyPattern(pattern);
	}

	/**
	 * Formats the given float value.
	 */
	public synchronized String formatFloatValue(float value) {
		// The float is widened to double for DecimalFormat, and the call is synchronized on this
		// shared instance.
		return super.format(value);
	}
}
