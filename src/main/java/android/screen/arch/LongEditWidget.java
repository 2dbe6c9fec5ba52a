/*
 * Field widget for whole numbers. FieldBase gets a LongEditField from createEditText, the range
 * and suffix setters forward to that field, and the hint goes to FieldBase.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.LongEditApi;

public class LongEditWidget extends FieldBase<LongEditField> implements LongEditApi {

    public LongEditWidget(Context context) {
        super(context);
    }

    @Override
    protected String getValidationError() {
        // The validation error shown is whatever the field's getClampedText returns.
        return getEditText().getClampedText();
    }

    @Override
    protected LongEditField createEditText(Context context) {
        return new LongEditField(context);
    }

    @Override
    public void setHintText(String text) {
        setHint(text);
    }

    @Override
    public void setMaximum(long maxValue) {
        getEditText().setMaximum(maxValue);
    }

    @Override
    public void setMinimum(long minValue) {
        getEditText().setMinimum(minValue);
    }

    @Override
    public void setSuffix(String suffix) {
        getEditText().setSuffix(suffix);
    }

}
