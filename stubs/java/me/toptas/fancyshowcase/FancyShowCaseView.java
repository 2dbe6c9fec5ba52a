/*
 * Stand-in for FancyShowcaseView (not available as a package): a full-screen overlay over the
 * activity that dims everything but a circle or rectangle around the view being explained, and
 * shows a title. A tap dismisses it, the back key skips it; the listener is told either way.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.toptas.fancyshowcase.listener.DismissListener;

public class FancyShowCaseView extends FrameLayout {

    private final Activity activity;
    private final Paint dimPaint = new Paint();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView titleView;
    private final String id;
    private boolean circle;
    private int focusX;
    private int focusY;
    private int focusWidth;
    private int focusHeight;
    private int radius;
    private DismissListener dismissListener;

    private FancyShowCaseView(Builder b) {
        super(b.activity);
        activity = b.activity;
        id = b.title;
        circle = b.circle;
        focusX = b.x;
        focusY = b.y;
        focusWidth = b.width;
        focusHeight = b.height;
        radius = b.radius;
        dismissListener = b.dismissListener;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
        setFocusableInTouchMode(true);
        dimPaint.setColor(Color.argb(0xB0, 0, 0, 0));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        titleView = new TextView(b.activity);
        if (b.titleStyle != 0) {
            titleView.setTextAppearance(b.titleStyle);
        }
        titleView.setTextColor(Color.WHITE);
        titleView.setText(b.title);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, b.titleGravity);
        addView(titleView, lp);
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void show() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() == null) {
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        requestFocus();
    }

    public void hide() {
        removeSelf();
        if (dismissListener != null) {
            dismissListener.onDismiss(id);
        }
    }

    private void removeSelf() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        if (circle) {
            canvas.drawCircle(focusX, focusY, radius, clearPaint);
        } else {
            canvas.drawRect(new RectF(focusX - focusWidth / 2f, focusY - focusHeight / 2f,
                    focusX + focusWidth / 2f, focusY + focusHeight / 2f), clearPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            removeSelf();
            if (dismissListener != null) {
                dismissListener.onSkipped(id);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static class Builder {

        private final Activity activity;
        private String title;
        private boolean circle;
        private int x;
        private int y;
        private int width;
        private int height;
        private int radius;
        private int titleStyle;
        private int titleGravity = android.view.Gravity.CENTER;
        private DismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusCircleAtPosition(int x, int y, int radius) {
            circle = true;
            this.x = x;
            this.y = y;
            this.radius = radius;
            return this;
        }

        public Builder focusRectAtPosition(int x, int y, int width, int height) {
            circle = false;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Returns the builder unchanged in this stub, where the focus area is drawn still; the
         * library's method turns off the animation of its focus area.
         */
        public Builder disableFocusAnimation() {
            return this;
        }

        public Builder titleStyle(int style, int gravity) {
            titleStyle = style;
            titleGravity = gravity;
            return this;
        }

        /**
         * Returns the builder unchanged in this stub, which always places the title by the gravity
         * given to titleStyle (centre by default); the library's method instead moves the title
         * above or below the focused area.
         */
        public Builder enableAutoTextPosition() {
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
