/*
 * An edit field holding a Double: a value is shown as text through NumberStrings and read back
 * with Double.valueOf, and text that won't parse gives null. The decimal-place count starts at 1
 * and can be taken from the NumberValidator for a ReadCode.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.text.InputType;

import app.clinical.Logger;
import app.clinical.NumberStrings;
import app.clinical.NumberValidator;
import app.clinical.ReadCode;

public class DecimalEditText extends BindableEditText<Double> {
    private int decimalPlaces = 1;

    public DecimalEditText(Context context) {
        super(context);
        // Signed decimal number input
        this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public String formatText(Double value) {
        return value == null ? "" : NumberStrings.formatNumber(value);
    }

    public int getDecimalPlaces() {
        return this.decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * Looks up the validator by the condition's code; when there is none, the current count is
     * kept and a warning is logged.
     */
    public void setDecimalPlacesFromReadCode(ReadCode condition) {
        String code = condition.getCode();
        NumberValidator numberValidator = NumberValidator.forCode(code);
        if (numberValidator == null) {
            Logger.logWarning("No number validator for code [" + code + "]. Will use " + this.decimalPlaces + "dp instead.");
        } else {
            this.setDecimalPlaces(numberValidator.getDecimalPlaces());
        }

    }

    /**
     * Parses the field text, e.g. "-2.5" gives -2.5, while "" or "abc" raise NumberFormatException
     * and give null.
     */
    public Double getTextAsData() {
        String text = this.getTextAsString();

        try {
            return Double.valueOf(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
