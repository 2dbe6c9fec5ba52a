/*
 * Shows an error message under a field, collapsing the view when the message is empty; an instance
 * built in code takes hint-style text in the error color with horizontal padding.
 */
package px.and.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import px.and.utils.R;

import app.clinical.StringUtils;

class ErrorTextView extends AppCompatTextView {
    public ErrorTextView(Context context) {
        this(context, null);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styling applies only when there are no XML attributes, as when PxErrorTextLayout builds
        // it in code; an inflated instance keeps its attributes' look.
        if (attrs == null) {
            TextViewCompat.setTextAppearance(this, com.google.android.material.R.style.TextAppearance_Design_Hint);
            setTextColor(getResources().getColor(R.color.error_color));
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.hint_text_size));

            setText("");

            int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.hint_margin);
            setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        }
    }


    public void setMessage(String msg) {
        // An empty message sets GONE so the view takes no space, and clears the text so a later
        // getText reads empty.
        if (StringUtils.isEmptyString(msg)) {
            setVisibility(GONE);
            setText("");
        } else {
            setVisibility(VISIBLE);
            setText(msg);
        }
    }
}
