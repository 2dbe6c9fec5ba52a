/*
 * Extended floating action button that sizes itself to its content. With no text it becomes a
 * square of icon size plus padding. With text but no icon it becomes the measured size of the
 * text. With both it wraps its content. The size is recomputed whenever the text or icon changes
 * and when the button is attached, where its width is also capped to the screen width less its
 * start and end margins, with end ellipsis. A long press shows the label as a toast, and clicks
 * are dropped while PxButton reports the view disabled.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.Colour;
import app.clinical.Screen;
import app.clinical.StringUtils;

public final class PxFloatingActionButtonMk2 extends ExtendedFloatingActionButton {

    public PxFloatingActionButtonMk2(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.extendedFloatingActionButtonStyle);
    }

    private PxFloatingActionButtonMk2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setBackgroundColor(Colour.ROSE.getValue());

        // One dimension sets both minimum width and minimum height, so the button is never
        // narrower than it is tall at that size.
        int floatingActionButtonColour = getResources().getDimensionPixelSize(R.dimen.floating_action_button_size);
        this.setMinimumWidth(floatingActionButtonColour);
        this.setMinimumHeight(floatingActionButtonColour);
        this.setMinWidth(floatingActionButtonColour);
        this.setMinHeight(floatingActionButtonColour);
        this.setIconSize(getResources().getDimensionPixelSize(R.dimen.floating_action_button_icon_size));

        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CharSequence text = getText();
                // Returns false when there is no text, so the long press is not consumed.
                if (StringUtils.isEmpty(text)) {
                    return false;
                }
                Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                return true;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // For example, a screen width of 1080 px with start and end margins of 16 px caps the
        // width at 1048 px; without margin params the full screen width is used.
        int maxWidth = PxApplication.getInstance().getScreenWidth();
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
            int startMargin = marginLayoutParams.getMarginStart();
            int endMargin = marginLayoutParams.getMarginEnd();
            maxWidth = maxWidth - startMargin - endMargin;
        }
        this.setMaxWidth(maxWidth);

        this.setEllipsize(TextUtils.TruncateAt.END);
        this.updateSize();
    }

    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        } catch (Throwable ex) {
            Screen.reportUncaughtException(ex, this, "performClick");
            return true;
        }
    }

    /**
     * Returns early until layout params exist, which is one reason it runs again in
     * onAttachedToWindow. In the icon-only case the smaller horizontal padding is used on both
     * sides: a 24 px icon with paddings of 16 and 12 gives 24 + 2 × 12 = 48 px square.
     */
    private void updateSize() {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams == null) {
            return;
        }

        if (StringUtils.isEmpty(this.getText())) {
            int horizontalPadding = Math.min(ViewCompat.getPaddingStart(this), ViewCompat.getPaddingEnd(this));
            int size = getIconSize() + (horizontalPadding * 2);
            layoutParams.width = size;
            layoutParams.height = size;
        } else if (this.getIcon() == null) {
            // If no icon, then remove icon padding and expand width to minimum use text width
            this.setPaddingRelative(this.getPaddingStart(), this.getPaddingTop(), this.getPaddingStart(), this.getPaddingBottom());
            // Measuring with 0 specs means unspecified in both dimensions, which yields the
            // natural size of the text and padding.
            this.measure(0, 0);
            layoutParams.width = this.getMeasuredWidth();
            layoutParams.height = this.getMeasuredHeight();
            // Longer text is start-aligned
            if (this.getText().length() > 5) {
                this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                this.setGravity(Gravity.CENTER);
            }
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Needed so the changed layout params take effect.
        this.requestLayout();
    }

    @Override
    public void setIcon(@Nullable Drawable icon) {
        super.setIcon(icon);
        this.updateSize();
    }

    @Override
    public void setOnClickListener(final @Nullable OnClickListener listener) {
        // Wraps every listener, null included, so the disabled check runs before any click reaches
        // it.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PxButton.isViewDisabled(v) && listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Resizes after every text change, because the sizing mode depends on whether text is
        // present.
        super.setText(text, type);
        this.updateSize();
    }
}
