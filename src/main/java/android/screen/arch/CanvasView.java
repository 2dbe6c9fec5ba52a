/*
 * Hosts a CanvasPainter, sizing the view from the painter's dimensions times the integer density
 * scale and letting the painter draw each frame through a reused AndroidCanvasRenderer. Touch
 * input goes through dispatchTouchEvent to an optional ScaleGestureDetector for pinch zoom, then
 * on to an optional tap listener. Both convert screen pixels back to painter units by dividing by
 * the same scale. After a zoom the view re-measures and, inside a ScrollView, rescrolls so the
 * pinch focus stays at the same screen position.
 */
package android.screen.arch;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;

import px.mw.android.util.AndroidCanvasRenderer;
import px.mw.android.screen.util.PxAbstractGestureTouchListener;

import app.clinical.CanvasPainter;
import app.clinical.PixelRect;
import app.clinical.ZoomableCanvas;

public class CanvasView extends View implements ZoomableCanvas {

    private CanvasPainter canvasPainter = null;
    private AndroidCanvasRenderer canvasHelper = new AndroidCanvasRenderer();
    private ScaleGestureDetector zoomDetector = null;
    private PxAbstractGestureTouchListener tapDetector = null;

    public CanvasView(Context context) {
        super(context);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public void redraw() {
        // requestLayout is needed as well as invalidate because the painter's size feeds
        // getSuggestedMinimumWidth and getSuggestedMinimumHeight, which may change between draws.
        requestLayout();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if(ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A second pointer is down, so keep the parent from taking over the gesture
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // If a zoom listener has been added, pass the event to the zoomDetector
        if(zoomDetector != null) {
            // Every event reaches the zoom detector before normal dispatch, so a pinch is tracked
            // even when the tap listener also sees the events; the detector's result does not
            // affect the return value.
            zoomDetector.onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean getPxEnabled() {
        return ViewUtils.isViewEnabled(this);
    }

    @Override
    protected int getSuggestedMinimumHeight() {

        if(canvasPainter != null) {
            final int scale = AndroidCanvasRenderer.getDensityScale();
            // The painter height in painter units is scaled to pixels and rounded up; for example,
            // a height of 100 at scale 3 asks for at least 300 pixels.
            return (int)Math.ceil(canvasPainter.getHeight() * scale);
        }

        return super.getSuggestedMinimumHeight();
    }

    @Override
    protected int getSuggestedMinimumWidth() {

        if(canvasPainter != null) {
            final int scale = AndroidCanvasRenderer.getDensityScale();
            return (int)Math.ceil(canvasPainter.getWidth() * scale);
        }

        return super.getSuggestedMinimumWidth();
    }

    @Override
    public boolean getVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(canvasPainter != null) {
            // The one renderer is repointed at each frame's canvas, and the clip rect lets the
            // painter limit its work to the area being redrawn.
            canvasHelper.setCanvas(canvas);
            PixelRect clipRect = canvasHelper.getClipRect();
            canvasPainter.paint(canvasHelper, clipRect);
        }

    }

    @Override
    public void setCanvasPainter(CanvasPainter canvasPainter) {
        this.canvasPainter = canvasPainter;
        requestLayout();
        invalidate();
    }

    @Override
    public void setPxEnabled(boolean newPxEnabled) {
        ViewUtils.setEnabledRecursive(this, newPxEnabled);
    }

    @Override
    public void setTapListener(final TapListener listener) {

        tapDetector = new PxAbstractGestureTouchListener(this) {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                if(listener != null) {
                    final int scale = AndroidCanvasRenderer.getDensityScale();

                    // For example, a tap at pixel x 300 with scale 3 reaches the listener as 100.
                    float x = event.getX() / scale;
                    float y = event.getY() / scale;

                    listener.onTap(x, y);
                    return true;
                }

                // With no listener the tap is left unconsumed.
                return false;
            }

        };

        // Replaces any touch listener set earlier on this view.
        setOnTouchListener(tapDetector);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.applyVisibility(this, visible);
    }

    @Override
    public void setZoomListener(final ZoomListener listener) {

        zoomDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                if(listener != null) {

                    // Get the density scale variable
                    final int scale = AndroidCanvasRenderer.getDensityScale();

                    // Get the focus coordinates from the system
                    float focusX = detector.getFocusX();
                    // The focus is taken as a fraction of the height before onZoom, which can
                    // change the painter's size; Math.max guards against dividing by zero before
                    // the view is measured.
                    float focusY = detector.getFocusY();

                    // Find the percentage of the view's total height that the focusY represents
                    float viewHeightPercentage = focusY / Math.max(getSuggestedMinimumHeight(), 1);

                    // Find a parent ScrollView
                    ScrollView parent = px.mw.android.screen.util.ViewUtils.findAncestor(CanvasView.this, ScrollView.class);

                    // yOffset is the focus's distance below the top of the visible scroll area;
                    // without a ScrollView it stays -1 and is not used.
                    float yOffset = -1;

                    // If there is a parent ScrollView then  work out the Y offset
                    if (parent != null) {
                        yOffset = focusY - parent.getScrollY();
                    }

                    // Notify the listener of the zoom event
                    float factor = detector.getScaleFactor();
                    listener.onZoom(focusX / scale, focusY / scale, factor);

                    // Worked example: focusY 600 in a 1200-pixel view gives 0.5, and with scrollY
                    // at 400 yOffset is 200. If the listener doubles the painter height to 2400,
                    // the new scrollY is 0.5 * 2400 - 200 = 1000, keeping the focused content 200
                    // pixels below the top.
                    if (parent != null) {

                        // If there is a ScrollView then work out where to scroll to
                        int scrollY = (int) (viewHeightPercentage * getSuggestedMinimumHeight() - yOffset);

                        // Do the scrolling
                        parent.setScrollY(scrollY);
                    }

                    // Redraw the view
                    redraw();

                    return true;
                }

                // With no listener false is returned, and onScaleBegin passes it on, so the
                // detector does not start the gesture.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Delegating here means the first scale event of a gesture is applied as well.
                return onScale(detector);
            }
        });
    }

}
