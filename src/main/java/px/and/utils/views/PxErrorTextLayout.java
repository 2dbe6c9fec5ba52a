/*
 * Implements ErrorField with one owned ErrorTextView, built in the constructor but added as a
 * child only on the first setErrorText call. The view therefore lands after any children the
 * layout has by then.
 */
package px.and.utils.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.clinical.ErrorField;
import app.clinical.StringUtils;

public class PxErrorTextLayout extends LinearLayoutCompat implements ErrorField {

    private ErrorTextView errorView = null;

    public PxErrorTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PxErrorTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Created here so getError works before any error is set, returning the view's initially
        // empty text.
        this.errorView = new ErrorTextView(context);

        setOrientation(LinearLayoutCompat.VERTICAL);
    }

    @Override
    public CharSequence getError() {
        return getErrorText();
    }

    public String getErrorText() {
        return StringUtils.asString(this.errorView.getText());
    }

    @Override
    public void setErrorText(String error) {
        this.errorView.setMessage(error);

        // The check stops repeated calls from adding the same view twice, which would throw
        // because a view can have only one parent.
        if (indexOfChild(this.errorView) == -1) {
            addView(this.errorView);
        }
    }

}
