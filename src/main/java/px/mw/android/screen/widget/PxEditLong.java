/*
 * Whole-number entry field built on PickerBase; it parses its text to a Long and formats values
 * with String.valueOf.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * A numeric box for integers. Doesn't allow negative values.
 */
public class PxEditLong extends PickerBase<Long> {

	public PxEditLong(Context context, AttributeSet attrs) {
		// Each constructor ends in the three-argument one, so each sets the input type.
		this(context, attrs, R.attr.editTextStyle);
	}
	
	public PxEditLong(Context context) {
		this(context, null);
	}
	
	public PxEditLong(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without the signed flag, the number keypad offers no minus key.
		setInputType(InputType.TYPE_CLASS_NUMBER);
	}

    @Override
    public Long getTextAsData() {
        String s = getTextAsString();
        try {
            // Empty text, or a number outside the long range, makes valueOf throw, so the result
            // is null.
            return Long.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public String formatValue(Long value) {
        if (value == null) return "";
        else return String.valueOf(value);
    }

}
