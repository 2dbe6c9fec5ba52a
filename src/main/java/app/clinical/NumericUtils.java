/*
 * Static numeric helpers: clamping, float conversion through the float's shortest decimal text,
 * rounding for doubles, floats and BigDecimals, bitmask flag tests and updates, and checks for
 * extreme values that the code treats as special.
 */
package app.clinical;

import java.math.BigDecimal;

public class NumericUtils {

    /**
     * Raises to the lower bound first, then caps at the upper, so with bounds reversed the upper
     * wins: clamp(5, 4, 3) gives 3.
     */
    public static float clamp(float value, float minInclusive, float maxInclusive) {
        value = Math.max(value, minInclusive);
        value = Math.min(value, maxInclusive);

        return value;
    }

    public static BigDecimal toBigDecimal(float value, int type) {
        // Going through the float's text keeps its shortest decimal form, so 0.1f becomes 0.1
        // rather than 0.100000001490116...; the second argument is the scale, rounded half-even.
        String l = Float.toString(value);

        return new BigDecimal(l).setScale(type, BigDecimal.ROUND_HALF_EVEN);
    }

    public static double toDouble(float value) {
        String l = Float.toString(value);
        return Double.parseDouble(l);
    }

    public static String rangeToString(float minInclusive, float maxInclusive) {
        if (minInclusive == maxInclusive) {
            return "x = " + minInclusive;
        } else {
            return minInclusive + " \u2264 x \u2264 " + maxInclusive;
        }
    }

    public static boolean isNullOrSpecial(Double value) {
        if (value == null) {
            return true;
        }
        return isSpecialDouble(value);
    }

    /**
     * Zero is returned as is. Otherwise the value is scaled by 10^digits, rounded with Math.round
     * and scaled back, e.g. 3.14159 with 2 digits gives 314.159, then 314, then 3.14. If the
     * scaled value falls outside the long range, a warning is logged and the input comes back
     * unchanged.
     */
    public static double roundDouble(double input, int digits) throws ArithmeticException {
        if (input != 0d) {

            double value = Math.pow(10, digits);
            double max = (double) Long.MAX_VALUE;
            double min = (double) Long.MIN_VALUE;
            double testMax = input * value;
            if ((testMax > max) || (testMax < min)) {
                Logger.logWarning("Trying to round a value outside the valid Long range will not work. Can't round "
                        + input + " to " + digits + " decimal places");
            } else {
                input = Math.round(input * value) / value;
            }
        }
        return input;
    }

    public static float roundFloat(float input, int digits) throws ArithmeticException {
        return (float) roundDouble((double) input, digits);
    }

    /**
     * Shifts the decimal point right by places and inspects only the first digit after it, moving
     * one unit away from zero when that digit is 5 or more. It then drops the fraction and shifts
     * back at the input's scale, e.g. 1.235 with 2 places gives 123.500, then 124.500, then 124,
     * then 1.240.
     */
    public static BigDecimal roundDecimal(BigDecimal bd, int places) throws ArithmeticException {
        if (!bd.equals(BigDecimal.ZERO)) {
            boolean positive = bd.compareTo(BigDecimal.ZERO) == 1;
            BigDecimal factor = BigDecimal.TEN.pow(places);
            BigDecimal val = bd.multiply(factor);
            String strVal = val.toPlainString();
            int dec = strVal.indexOf('.');
            if (dec > -1) {
                String decPart = "" + strVal.charAt(dec + 1);
                int i = Integer.parseInt(decPart);
                if (i >= 5) {
                    val = positive ? val.add(BigDecimal.ONE) : val.subtract(BigDecimal.ONE);
                    strVal = val.toPlainString();
                    dec = strVal.indexOf('.');
                }
                strVal = StringUtils.substring(strVal, 0, dec);
            }
            return new BigDecimal(strVal).divide(factor, bd.scale(), BigDecimal.ROUND_UNNECESSARY);
        } else {
            return bd;
        }
    }

    /**
     * Tests if any of the given flags are set
     */
    public static boolean hasAnyFlag(long bitField, long mask) {
        return (bitField & mask) > 0;
    }

    public static boolean hasAllFlags(long bitField, long mask) {
        return (bitField & mask) == mask;
    }

    /**
     * Sets every mask bit, then toggles them back off when unticked, so bits outside the mask are
     * untouched: 0b1010 with mask 0b0011 unticked gives 0b1000.
     */
    public static long setFlags(long bitField, long mask, boolean isTicked) {
        bitField = bitField | mask;
        if (!isTicked) {
            bitField = bitField ^ mask;
        }
        return bitField;
    }

    /**
     * Matches only the largest finite magnitude and the smallest positive value, each with either
     * sign; NaN and the infinities are not treated as special.
     */
    public static boolean isSpecialDouble(double value) {
        if ((value == Double.MAX_VALUE) || (value == Double.MIN_VALUE) || (value == -Double.MAX_VALUE) || (value == -Double.MIN_VALUE)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSpecialFloat(float value) {
        if ((value == Float.MAX_VALUE) || (value == Float.MIN_VALUE) || (value == -Float.MAX_VALUE) || (value == -Float.MIN_VALUE)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSpecialLong(long value) {
        if ((value == Long.MAX_VALUE) || (value == Long.MIN_VALUE)) {
            return true;
        } else {
            return false;
        }
    }
}
