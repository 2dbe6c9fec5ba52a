/*
 * Text field for bound data: values from the source are shown after passing through processText,
 * and the field text is saved back unchanged.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.preference.R;

public class PxEditText extends BindableEditText {

    public PxEditText(Context context) {
        this(context, null);
    }

    public PxEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public PxEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hook for subclasses to reformat displayed text; it returns the text unchanged here.
     */
    public String processText(String text) {
        return text;
    }

    @Override
    public String getTextAsData() {
        return getTextAsString();
    }

    @Override
    public String formatText(Object value) {
        // Assumes the source value is a String.
        String asString = (String)value;
        return processText(asString);
    }

    public void setMaxLength(int maxChars) {
        // Removes any earlier LengthFilter before adding the new one, so only the latest limit
        // applies.
        removeFilter(InputFilter.LengthFilter.class);
        addFilter(new InputFilter.LengthFilter(maxChars));
    }
}
