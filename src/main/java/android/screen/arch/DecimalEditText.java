/*
 * Decimal entry field that uses Double.MAX_VALUE as its "no value" marker: empty text reads as
 * MAX_VALUE, and MAX_VALUE formats back to empty text. Validation checks the text against a range
 * set through setMinimum and setMaximum.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.NumberFieldValidator;

class DecimalEditText extends px.mw.android.screen.widget.DecimalEditText {

    /**
     * The range passed to validate defaults to 0 up to Double.MAX_VALUE until the setters change
     * it.
     */
    private double minimumValue = 0d;
    private double maximumValue = Double.MAX_VALUE;

    public DecimalEditText(Context context) {
        super(context);
    }

    @Override
    public String formatText(Double value) {

        if(value == null || value != Double.MAX_VALUE) {
            // Normal case
            return super.formatText(value);
        }

        // In the special case that the value is Double.MAX_VALUE, return an empty string
        return "";
    }

    /**
     * The check runs on the raw text, using the decimal places held by the base class.
     */
    public String validate() {
        return NumberFieldValidator.validate(getTextAsString(), minimumValue, maximumValue, 1,
                getDecimalPlaces());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setMaximum(double maximumValue) {
        this.maximumValue = maximumValue;
    }

    public void setMinimum(double minimumValue) {
        this.minimumValue = minimumValue;
    }

    @Override
    public Double getTextAsData() {

        Double value = super.getTextAsData();

        if(value == null) {
            // Double.MAX_VALUE stands for "no value"
            return Double.MAX_VALUE;
        }

        return value;
    }


}
