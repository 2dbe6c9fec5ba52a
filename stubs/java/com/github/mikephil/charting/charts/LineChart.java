/*
 * Stand-in for MPAndroidChart (not available as a package): a small line chart written from the calls the app
 * makes. It draws its data sets as lines (and circles), its axes with labels and grid lines, and a
 * marker at the highlighted entry; it pans by drag and highlights the nearest entry on a tap.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * This extends View, whereas the library's LineChart descends from Chart, a ViewGroup.
 */
public class LineChart extends View {

    protected LineData mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(AxisDependency.RIGHT);
    protected final Legend mLegend = new Legend();
    protected final Description mDescription = new Description();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    protected YAxisRenderer mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
    protected YAxisRenderer mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
    protected MarkerView mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected boolean mTouchEnabled = true;
    protected boolean mAutoScaleMinMaxEnabled;
    protected float mMaxHighlightDistance = 500f;
    protected boolean mKeepPositionOnRotation;
    protected float mDragDecelerationFrictionCoef = 0.9f;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTouchStartX;
    private float mLastTouchX;
    private boolean mDragging;

    public LineChart(Context context) {
        super(context);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.BLACK);
    }

    public void setData(LineData data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    public LineData getLineData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(AxisDependency which) {
        return which == AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setRendererLeftYAxis(YAxisRenderer renderer) {
        mAxisRendererLeft = renderer;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setMaxHighlightDistance(float distanceDp) {
        mMaxHighlightDistance = distanceDp * getResources().getDisplayMetrics().density;
    }

    /**
     * Stored but never read here; in the library it keeps the visible position when the size
     * changes on rotation.
     */
    public void setKeepPositionOnRotation(boolean keep) {
        mKeepPositionOnRotation = keep;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Recomputes the axis ranges from the data and redraws. */
    public void notifyDataSetChanged() {
        if (mData != null && mData.getEntryCount() > 0) {
            mXAxis.calculate(mData.getXMin(), mData.getXMax());
            mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
            mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        }
        prepareOffsetMatrix();
        prepareValuePxMatrix();
        invalidate();
    }

    protected void prepareValuePxMatrix() {
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.getAxisRange(), mAxisLeft.getAxisRange(), mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.getAxisRange(), mAxisRight.getAxisRange(), mAxisRight.mAxisMinimum);
    }

    protected void prepareOffsetMatrix() {
        mLeftAxisTransformer.prepareMatrixOffset();
        mRightAxisTransformer.prepareMatrixOffset();
    }

    /** Fits the y axis to the entries within the visible x range. */
    protected void autoScale() {
        // Only the left axis is refitted here; the library's autoScale also refits an enabled
        // right axis.
        float from = getLowestVisibleX();
        float to = getHighestVisibleX();
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() >= from && e.getX() <= to) {
                    min = Math.min(min, e.getY());
                    max = Math.max(max, e.getY());
                }
            }
        }
        if (min <= max) {
            mAxisLeft.calculate(min, max);
        }
        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float density = getResources().getDisplayMetrics().density;
        mViewPortHandler.setChartDimens(w, h);
        // Margins are fixed at 48, 12, 16 and 28 dp (left, top, right, bottom), while the library
        // computes its offsets from the axis labels and the legend.
        mViewPortHandler.restrainViewPort(48 * density, 12 * density, 16 * density, 28 * density);
        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    public float getLowestVisibleX() {
        MPPointD p = mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom());
        return (float) Math.max(mXAxis.mAxisMinimum, p.x);
    }

    public float getHighestVisibleX() {
        MPPointD p = mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentRight(), mViewPortHandler.contentBottom());
        return (float) Math.min(mXAxis.mAxisMaximum, p.x);
    }

    public MPPointD getPixelForValues(float x, float y, AxisDependency axis) {
        return getTransformer(axis).getPixelForValues(x, y);
    }

    public MPPointF getCenter() {
        return new MPPointF(getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public float getScaleX() {
        return mViewPortHandler.getScaleX();
    }

    @Override
    public float getScaleY() {
        return mViewPortHandler.getScaleY();
    }

    /** Zooms by the given factors around the pixel x, y. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        mViewPortHandler.getMatrixTouch().postScale(scaleX, scaleY, x, y);
        invalidate();
    }

    /** Pans so that the value x, y is in the middle of the content area. */
    public void centerViewTo(float xValue, float yValue, AxisDependency axis) {
        MPPointD pixel = getPixelForValues(xValue, yValue, axis);
        MPPointF center = mViewPortHandler.getContentCenter();
        mViewPortHandler.getMatrixTouch().postTranslate(center.x - (float) pixel.x, center.y - (float) pixel.y);
        invalidate();
    }

    /**
     * callListener is ignored here, while the library notifies its value-selected listener when it
     * is true.
     */
    public void highlightValue(Highlight highlight, boolean callListener) {
        mIndicesToHighlight = highlight == null ? null : new Highlight[] {highlight};
        invalidate();
    }

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    /**
     * Always true here; the library returns the flag set by setDrawMarkers, which starts true.
     */
    public boolean isDrawMarkersEnabled() {
        return true;
    }

    protected float[] getMarkerPosition(Highlight highlight) {
        MPPointD p = getPixelForValues(highlight.getX(), highlight.getY(), AxisDependency.LEFT);
        return new float[] {(float) p.x, (float) p.y};
    }

    /** The entry nearest the pixel x, y within the highlight distance, or null. */
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        MPPointD value = mLeftAxisTransformer.getValuesByTouchPoint(x, y);
        Highlight best = null;
        double bestDistance = mMaxHighlightDistance;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            int index = set.getEntryIndex((float) value.x, Float.NaN, DataSet.Rounding.CLOSEST);
            if (index < 0) {
                continue;
            }
            Entry e = set.getEntryForIndex(index);
            MPPointD pixel = getPixelForValues(e.getX(), e.getY(), AxisDependency.LEFT);
            double distance = Math.hypot(pixel.x - x, pixel.y - y);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = new Highlight(e.getX(), e.getY(), s);
            }
        }
        return best;
    }

    /**
     * Only a horizontal drag and a highlighting tap are handled; the library also zooms by pinch
     * and double tap, pans vertically and keeps scrolling after a fling, which is where the
     * friction coefficient applies.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mLastTouchX = event.getX();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mTouchStartX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                }
                if (mDragging) {
                    mViewPortHandler.getMatrixTouch().postTranslate(event.getX() - mLastTouchX, 0);
                    mLastTouchX = event.getX();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    highlightValue(getHighlightByTouchPoint(event.getX(), event.getY()), true);
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        if (mAutoScaleMinMaxEnabled) {
            autoScale();
        }
        mXAxisRenderer.computeAxis(getLowestVisibleX(), getHighestVisibleX());
        mAxisRendererLeft.computeAxis(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum);
        mXAxisRenderer.renderGridLines(canvas);
        mAxisRendererLeft.renderGridLines(canvas);
        drawData(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisRendererLeft.renderAxisLabels(canvas);
        if (mAxisRight.isEnabled()) {
            mAxisRendererRight.computeAxis(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum);
            mAxisRendererRight.renderAxisLabels(canvas);
        }
        // The legend is never drawn here, although the library's onDraw renders it.
        String description = mDescription.getText();
        if (mDescription.isEnabled() && description != null && !description.isEmpty()) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            mTextPaint.setColor(mDescription.getTextColor());
            canvas.drawText(description, mViewPortHandler.contentRight(), getHeight() - 4f, mTextPaint);
        }
        drawMarkers(canvas);
    }

    private void drawData(Canvas canvas) {
        canvas.save();
        canvas.clipRect(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(), mViewPortHandler.contentRight(), mViewPortHandler.contentBottom());
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] pts = new float[count * 2];
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                pts[i * 2] = e.getX();
                pts[i * 2 + 1] = e.getY();
            }
            // Every set is mapped through the left axis here, as are touches and markers, whereas
            // the library uses the axis each set depends on.
            mLeftAxisTransformer.pointValuesToPixel(pts);
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int i = 1; i < count; i++) {
                path.lineTo(pts[i * 2], pts[i * 2 + 1]);
            }
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, mLinePaint);
            if (set.isDrawCirclesEnabled()) {
                float radius = set.getCircleRadius() * getResources().getDisplayMetrics().density;
                for (int i = 0; i < count; i++) {
                    mLinePaint.setStyle(Paint.Style.FILL);
                    mLinePaint.setColor(set.getCircleColor());
                    canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], radius, mLinePaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        // The hole is always white at half the radius here; the library takes both
                        // from the set's circle hole settings.
                        mLinePaint.setColor(Color.WHITE);
                        canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], radius / 2f, mLinePaint);
                    }
                }
            }
        }
        canvas.restore();
    }

    /** Draws the marker at each highlighted entry. */
    protected void drawMarkers(Canvas canvas) {
        if (mMarker == null || !valuesToHighlight()) {
            return;
        }
        for (Highlight highlight : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(highlight);
            if (e == null) {
                continue;
            }
            float[] pos = getMarkerPosition(highlight);
            if (!mViewPortHandler.isInBounds(pos[0], pos[1])) {
                continue;
            }
            mMarker.refreshContent(e, highlight);
            mMarker.draw(canvas, pos[0], pos[1]);
        }
    }
}
