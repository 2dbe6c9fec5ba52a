/*
 * Static helpers that test a float against optional lower and upper limits, with behaviour chosen
 * by integer operator and range-comparator codes. compareGreaterOrEqual looks only at the upper
 * limit and compareLessOrEqual only at the lower one. Each picks a strict or inclusive test from
 * the code and from whether both limits are present. isOutOfRange has a branch for each operator
 * code that isSupportedOperator accepts. In the two compare methods, an unknown comparator code
 * logs a warning and returns true.
 */
package app.clinical;

public class ComparisonUtils {
    /**
     * With both limits set, codes 3, 4, 5, 7 and 8 use a strict greater-than against the upper
     * limit and only code 6 is inclusive. Example: value 10 with upper 10 gives false for code 4
     * and true for code 6.
     */
    public static boolean compareGreaterOrEqual(int rangeComparison, float expectedValue, Float lowerLimit, Float upperLimit) {
        if(bothNonNull(lowerLimit, upperLimit)) {
            switch(rangeComparison) {
                case 4:
                case 3:
                case 7:
                case 8:
                case 5:
                    return expectedValue > upperLimit.floatValue();
                case 6:
                    return expectedValue >= upperLimit.floatValue();
                default:
                    Logger.logWarning("Unexpected comparator: [" + rangeComparison + "]");
                    return true;
            }
        }
        else if(upperLimit != null) {
            switch(rangeComparison) {
                case 4:
                case 3:
                case 8:
                case 5:
                case 6:
                    return expectedValue >= upperLimit.floatValue();
                case 7:
                    return expectedValue > upperLimit.floatValue();
                default:
                    Logger.logWarning("Unexpected comparator: [" + rangeComparison + "]");
                    return true;
            }
        }
        else {
            // Without an upper limit there is nothing to exceed, so every code returns false here
            // and no warning is logged.
            return false;
        }
    }

    /**
     * Mirrors compareGreaterOrEqual on the lower limit. With both limits only code 7 is inclusive,
     * and with only a lower limit only code 6 is strict. Example: value 5, lower 5, code 4 gives
     * false with both limits but true with the lower limit alone.
     */
    public static boolean compareLessOrEqual(int rangeComparison, float expectedValue, Float lowerLimit, Float upperLimit) {
        if(bothNonNull(lowerLimit, upperLimit)) {
            switch(rangeComparison) {
                case 4:
                case 3:
                case 5:
                case 6:
                case 8:
                    return expectedValue < lowerLimit.floatValue();
                case 7:
                    return expectedValue <= lowerLimit.floatValue();
                default:
                    Logger.logWarning("Unexpected comparator: [" + rangeComparison + "]");
                    return true;
            }
        }
        else if(lowerLimit != null) {
            switch(rangeComparison) {
                case 4:
                case 3:
                case 5:
                case 7:
                case 8:
                    return (expectedValue <= lowerLimit);
                case 6:
                    return expectedValue < lowerLimit.floatValue();
                default:
                    Logger.logWarning("Unexpected comparator: [" + rangeComparison + "]");
                    return true;
            }
        }
        else {
            // Without a lower limit the result is false for every code.
            return false;
        }
    }

    /**
     * Accepts exactly the eight operator codes that isOutOfRange has a branch for; any other code
     * logs a warning and gives false.
     */
    public static boolean isSupportedOperator(int operator) {
        boolean supported = operator == 0 || operator == 8 || operator == 6 ||
                operator == 9 || operator == 7 || operator == 4 ||
                operator == 5 || operator == 10;
        if (!supported) {
            Logger.logWarning("Unsupported Operator " + operator);
        }
        return supported;
    }

    public static boolean bothNonNull(Float limit1, Float limit2) {
        return (limit1 != null) && (limit2 != null);
    }

    // Checks the value against the limits according to the operator and range comparator codes
    public static boolean isOutOfRange(int operator, float lowerLimit, float upperLimit, float value, long rangeComparator) {
        boolean matches = false;

        // Each operator applies only for certain comparator codes. Any other pairing leaves
        // matches false, as does an operator with no branch.
        if (operator == 0) {
            if(rangeComparator == 4 || rangeComparator == 3 ) {
                matches = (value == lowerLimit);
            }
        }
        else if (operator == 8) {
            if(rangeComparator == 4 || rangeComparator == 3 || rangeComparator == 7 || rangeComparator == 8) {
                matches = (value <= lowerLimit);
            }
        }
        else if (operator == 6) {
            if(rangeComparator == 4 || rangeComparator == 3 || rangeComparator == 8) {
                matches = (value < lowerLimit);
            }
            else if(rangeComparator == 7) {
                matches = (value <= lowerLimit);
            }
        }
        else if (operator == 9) {
            if(rangeComparator == 4 || rangeComparator == 3 || rangeComparator == 5 || rangeComparator == 6) {
                matches = (value >= lowerLimit);
            }
        }
        else if (operator == 7) {
            if(rangeComparator == 4 || rangeComparator == 3 || rangeComparator == 5) {
                matches = (value > lowerLimit);
            }
            else if(rangeComparator == 6) {
                matches = (value >= lowerLimit);
            }
        }
        else if (operator == 4) {
            if(rangeComparator == 4 || rangeComparator == 3) {
                // Operator 4 is an inclusive band test. Example: with lower 2 and upper 5, values
                // 2 and 5 give true and 5.5 gives false.
                matches = (value >= lowerLimit) && (value <= upperLimit);
            }
        }
        else if (operator == 5) {
            if(rangeComparator == 4 || rangeComparator == 3) {
                // Codes 3 and 4 test both sides. Codes 5 to 8 test a single side, with 5 and 8
                // strict and 6 and 7 inclusive.
                matches = (value < lowerLimit) || (value > upperLimit);
            }
            else if(rangeComparator == 5) {
                matches = (value > upperLimit);
            }
            else if(rangeComparator == 6) {
                matches = (value >= upperLimit);
            }
            else if(rangeComparator == 7) {
                matches = (value <= lowerLimit);
            }
            else if(rangeComparator == 8) {
                matches = (value < lowerLimit);
            }
        }
        else if (operator == 10) {
            // Operator 10 matches any value and ignores the comparator.
            matches = true;
        }
        return matches;
    }
}
