/*
 * Field widget for decimal numbers. FieldBase builds its DecimalEditText through createEditText
 * and asks getValidationError for the field's message. The range, decimal places and suffix
 * setters are forwarded to that text field, and the hint goes to FieldBase.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.NumberField;

public class DecimalEditWidget extends FieldBase<DecimalEditText> implements NumberField {

    public DecimalEditWidget(Context context) {
        super(context);
    }

    @Override
    protected String getValidationError() {
        return getEditText().validate();
    }

    @Override
    protected DecimalEditText createEditText(Context context) {
        return new DecimalEditText(context);
    }

    @Override
    public void setDecimalPlaces(int decimalPlaces) {
        getEditText().setDecimalPlaces(decimalPlaces);
    }

    @Override
    public void setHintText(String text) {
        setHint(text);
    }

    @Override
    public void setMaximum(double maxValue) {
        getEditText().setMaximum(maxValue);
    }

    @Override
    public void setMinimum(double minValue) {
        getEditText().setMinimum(minValue);
    }

    @Override
    public void setSuffix(String suffix) {
        getEditText().setSuffix(suffix);
    }

}
