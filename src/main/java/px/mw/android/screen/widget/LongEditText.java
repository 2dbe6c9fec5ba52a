/*
 * An edit field holding a Long: it accepts digit input only, shows a value through String.valueOf,
 * and gives null for text that Long.valueOf can't parse.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.preference.R;

public class LongEditText extends BindableEditText<Long> {
    public LongEditText(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * With no style given, the editTextStyle attribute is used as the default style.
     */
    public LongEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public LongEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The plain number class: digits only, with no sign or decimal point.
        this.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public String formatText(Long b) {
        return b == null ? "" : String.valueOf(b);
    }

    /**
     * Parses the field text, e.g. "42" gives 42, while "" or a number beyond the range of long
     * gives null.
     */
    public Long getTextAsData() {
        String text = this.getTextAsString();

        try {
            return Long.valueOf(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
