package app.clinical;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Monetary value with arbitrary precision, built on BigDecimal.
 */
public class Money extends BigDecimal {
    /**
     * The long counts units of 10^-scale, so Money(12345, 2) is 123.45 and Money(-250, 2) is
     * -2.50.
     */
    public Money(long value, int scale) {
        this(scaledString(value, scale), scale);
    }


    /**
     * A failed parse yields an empty string, which the BigDecimal(String) constructor rejects with
     * NumberFormatException, so bad input still ends in an exception here.
     */
    public Money(String value, int scale) {
        super(parseScaled(value, scale));
    }

    /**
     * @param value value to render
     * @return the value in a fixed English pattern when the feature is enabled, otherwise its plain string form.
     */
    public static String formatForDisplay(BigDecimal value) {
        // Both branches use pattern "0.00####" for a Money, since toString is overridden. Only the
        // locale differs: default when disabled, English when enabled.
        if (!TimeLabels.isDelegateEnabled()) {
            return value.toString();
        } else if (value instanceof Money) {
            return ((Money) value).formatPatternLocale(6, "0.00####", true);
        } else {
            return value.toString();
        }
    }


    /**
     * The value goes through its display text and back, keeping the source scale. A plain
     * BigDecimal 1.5 (scale 1) becomes Money 1.5.
     */
    public static Money fromBigDecimal(BigDecimal value) {
        return new Money(formatForDisplay(value), value.scale());
    }


    /**
     * Always six places, rounded half up: "1.2345678" becomes 1.234568.
     */
    public static Money fromString(String value) {
        return new Money(value, 6);
    }


    public static Money zero() {
        return zeroWithScale(2);
    }


    public static Money zeroWithScale(int scale) {
        return new Money(0, scale);
    }


    public static Money zeroSixPlaces() {
        return zeroWithScale(6);
    }


    private static String scaledString(long value, int scale) {
        // The long holds the value in units of 10^-scale.
        return (new BigDecimal(value)).movePointLeft(scale).setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
    }


    private static String parseScaled(String value, int scale) {
        return parseLenient(value, scale, true);
    }


    /**
     * A null value fails on equals before the try, so it throws NullPointerException rather than
     * returning an empty string. Any exception inside the try returns an empty string.
     */
    private static String parseLenient(String value, int scale, boolean logFailures) {
        // Non-numeric values are mapped to the overflow marker.
        if (value.equals("Infinity") || (value.equals("NaN"))) {
            // This is Integer.MAX_VALUE, the number isSentinel compares against.
            value = "2147483647";
        }

        try {
            value = StringUtils.normaliseNumber(value);
            // Half-up rounding to the requested scale: "2.345" at scale 2 gives 2.35.
            return (new BigDecimal(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
        } catch (Throwable e) {
            if (logFailures) {
                Logger.log("Tried to parse [" + value + "]");
                Logger.logError(e);
            }
            return "";
        }
    }


    /**
     * @param monetaryValue value presented for check
     * @return true if the value is the overflow marker.
     */
    public static boolean isSentinel(Money monetaryValue) {
        // compareTo ignores scale, so the marker is found at any scale.
        return monetaryValue.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) == 0;
    }


    /**
     * @param numValue integer small enough to compare without precision loss.
     * @return true if equal
     */
    public boolean isEqualTo(long numValue) {
        // compareTo ignores scale, so 5.00 and 5 count as equal here, unlike with equals.
        return this.compareTo(new Money(numValue, 0)) == 0;
    }


    /**
     * @return a BigDecimal exactly equal to ourself, or warn
     */
    public BigDecimal toBigDecimal() {
        BigDecimal v;
        int acc = scale();

        BigInteger a = unscaledValue();
        v = new BigDecimal(a, acc);

        // equals also compares scale. A mismatch is only logged, and v is returned either way.
        if (!v.equals(this)) {
            Logger.logWarning("BigDecimal returned which is not equal to the PxMoney. "
                                 + "BigDecimal value = " + v + ", PxMoney value = "
                                 + this + " - JDo 12 Feb 2016 - Contact ref: " + 639299);
        }

        return v;
    }


    public String formatDefault() {
        return formatDecimals(6);
    }


    public String formatDecimals(int dp) {
        return formatWithSign(dp, true);
    }


    public String formatWithSign(int dp, boolean withCurrency) {
        return formatWithCurrency(dp, withCurrency, false);
    }


    public String formatWithCurrency(int decimalPlaces, boolean chargesPrefix, boolean groupedThousands) {
        String chargesText = formatGrouped(decimalPlaces, groupedThousands);
        if (!StringUtils.isBlank(chargesText) && chargesPrefix) {
            // The prefix is added only to non-blank text, so a value that cannot be rendered stays
            // empty.
            chargesText = TimeLabels.getDelegateText() + chargesText;
        }
        return chargesText;
    }


    /**
     * @param dp decimal places shown
     * @return formatted monetary value in the default locale
     */
    public String formatPlain(int dp) {
        return formatGrouped(dp, false);
    }


    /**
     * @param dp      decimal places shown
     * @param pattern pattern to apply
     * @return formatted monetary value as defined by pattern in the default locale
     */
    public String formatPattern(int dp, String pattern) {
        return formatPatternLocale(dp, pattern, false);
    }


    public String formatPatternLocale(int decimalPlaces, String patterns, boolean shouldUseEnglish) {
        float v = unscaledValue().floatValue();
        // If the unscaled value falls outside float range, or is the overflow marker, the result
        // is an empty string rather than digits.
        if (NumericUtils.isSpecialFloat(v) || Float.isInfinite(v)
                || Float.isNaN(v) || this.isOverflow()) {
            return "";
        }

        BigDecimal monetaryParameter = NumericUtils.roundDecimal(this.toBigDecimal(), decimalPlaces);

        DecimalFormat format;
        if (shouldUseEnglish) {
            // Locale.ENGLISH fixes '.' as the decimal separator whatever the default locale is.
            NumberFormat englishFormat = NumberFormat.getInstance(Locale.ENGLISH);
            if (englishFormat instanceof DecimalFormat) {
                format = (DecimalFormat) englishFormat;
            } else {
                Logger.logWarning("NumberFormat.getInstance(Locale.ENGLISH) returned "
                        + englishFormat.getClass() + " not a DecimalFormat - things will probably break"
                        + " in non-uk locales");
                format = new DecimalFormat();
            }
        } else {
            format = new DecimalFormat();
        }
        format.applyPattern(patterns);
        return format.format(monetaryParameter);
    }


    public String formatGrouped(int decimalPlaces, boolean groupingEnabled) {
        // The pattern shows two to six fraction digits: 1.5 gives "1.50", and with grouping 1234.5
        // gives "1,234.50" in an English locale.
        return formatPattern(decimalPlaces, groupingEnabled ? "#,##0.00####" : "0.00####");
    }


    /**
     * @param v an integer small enough to compare without precision loss.
     * @return true if this > v
     */
    public boolean isGreaterThan(long v) {
        return ((this.compareTo(new Money(v, 0)) > 0));
    }


    public boolean isNegative() {
        return isLessThan(0);
    }


    /**
     * This returns formatted text, not BigDecimal's canonical form. formatForDisplay and
     * fromBigDecimal depend on this output.
     */
    @Override
    @Deprecated
    public String toString() {
        return formatPlain(6);
    }


    public boolean isPositive() {
        return isGreaterThan(0);
    }


    /**
     * @return whether this value is the overflow marker.
     */
    public boolean isOverflow() {
        return isSentinel(this);
    }


    public boolean isZero() {
        return isEqualTo(0);
    }


    /**
     * @param v an integer small enough to compare without precision loss.
     * @return true if self < v
     */
    public boolean isLessThan(long v) {
        return ((this.compareTo(new Money(v, 0)) < 0));
    }


    public String toDisplayString() {
        return formatForDisplay(this);
    }

}
