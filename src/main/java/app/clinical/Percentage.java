/*
 * Money subtype fixed at two decimal places whose text form ends with a percent sign.
 */
package app.clinical;

import java.math.BigDecimal;

public final class Percentage extends Money {
    public Percentage(long value) {
        super(value, 2);
    }

    public static Percentage fromDecimal(BigDecimal decimal) {
        return new Percentage(Money.formatForDisplay(decimal));
    }

    public static Percentage zeroPercent() {
        return new Percentage(0L);
    }

    @Override
    public String formatDefault() {
        return formatDecimals(2);
    }

    @Override
    public String formatDecimals(int decimals) {
        String text = formatPlain(decimals);
        // Null or empty text is returned unchanged, so no lone "%" appears; otherwise text such as
        // "12.50" becomes "12.50%".
        if (StringUtils.isNullOrEmpty(text)) {
            return text;
        }
        return text + "%";
    }


    public Percentage(String raw) {
        super(raw, 2);
    }
}
