package app.clinical;

/**
 * Helper class to parse a length in feet/inches format, and return the converted value to cm
 * to the decimal place specified.
 */
public class FeetInchesParser {
    /**
     * Inches per centimetre, so inches divided by this gives cm; e.g. 70 / 0.3937 ≈ 177.8.
     */
    private static final double CM_TO_INCHES_CONVERSION = 0.3937;

    /**
     * Parses the text and validates the value in cm against the range and the decimals.
     */
    public static String convert(String text, int decimals, double min, double max) {
        return NumberFieldValidator.validateRangeAndDecimals(parseLength(text, decimals), decimals, min, max);
    }

    /**
     * Returns centimetres rounded to the given decimals. Plain numeric text is already cm. A
     * number followed by ' or F/f is feet, by " or I/i inches. With '/' or space, the first part
     * is feet. For example, "5'10\"" and "5 10" both give 5 × 12 + 10 = 70 in, which is 177.8 cm
     * at 1 decimal.
     */
    public static double parseLength(String raw, int decimals) {
        String text = raw.trim();
        double result = 0;

        {
            if (StringUtils.isNumeric(text)) {
                try {
                    // If a valid number is inputted, we will treat that as the cm value.
                    return Double.valueOf(Double.valueOf(text).doubleValue());
                } catch (NumberFormatException ex) {
                    // Just go on to the next parsing.
                }
            }
        }

        try {
            // Spaces separate the parts as well, e.g. 5 10 is read as 5/10 (feet/inches).
            text = text.replace(' ', '/');

            int lengthText = text.length();

            int arrayExpansion = text.length() + 1;
            // One extra slot holds the '/' terminator, so a trailing number is still collected.
            char[] textArray = new char[text.length() + 1];

            for (int i = 0; i < lengthText; i++) {
                textArray[i] = text.charAt(i);
            }

            // Terminate the text so that the last number is processed.
            textArray[textArray.length - 1] = '/';

            // Counts the parts, so that a number before the first separator is taken as feet.
            int part = 0;

            for (int i = 0; i < arrayExpansion; i++) {
                if (!Character.isDigit(textArray[i]) && textArray[i] != '.') {
                    part++;

                    if (i != 0) {
                        int start = i - 1;

                        if (Character.isDigit(textArray[start]) || textArray[start] == '.') {
                            // Collect the number before the current character.
                            StringBuffer buffer = new StringBuffer(4);

                            for (int j = start; j >= 0; j--) {
                                if (Character.isDigit(textArray[j]) || textArray[j] == '.') {
                                    buffer.insert(0, textArray[j]);
                                } else {
                                    break;
                                }
                            }

                            // Text such as "1.2.3" throws here; parts already added are kept.
                            float newResult = Float.valueOf(buffer.toString());

                            char currentDigit = textArray[i];
                            switch (currentDigit) {
                                case '\'':
                                case 'F':
                                case 'f':
                                    newResult *= 12;
                                    break;

                                case '\"':
                                case 'I':
                                case 'i':
                                    break;

                                case '/':
                                    if (part == 1) {
                                        newResult *= 12;
                                    }
                                    break;

                                default:
                                    // Not a unit, so the number is ignored.
                                    continue;
                            }

                            result += newResult;
                        }
                    }
                }
            }
        } catch (NumberFormatException ex) {
            // Keep what has been parsed so far.
        }

        result = NumericUtils.roundDouble(result / CM_TO_INCHES_CONVERSION, decimals);
        return result;
    }
}
