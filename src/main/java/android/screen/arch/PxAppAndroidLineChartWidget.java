/*
 * MPAndroidChart line chart behind the ChartView interface. Generic X and Y values are converted
 * to and from floats through LabelledValueField. Every data set is built by createDataSet as a
 * RangeLineDataSet, and getMinMaxY, drawLabels and highlightValue cast to that type. Because
 * auto-scaling is on, the library calls the overridden autoScale, which fits the y axis to the
 * visible entries. onDraw paints pendingBands as horizontal backgrounds before the lines and then
 * writes labels at the end of clipped series. copyTo moves the data, zoom, centre and styling onto
 * a replacement view, and that view shares the same data object and band list.
 */
package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

import app.clinical.ChartView;
import app.clinical.ColorUtil;
import app.clinical.Colour;
import app.clinical.DateTime;
import app.clinical.LabelledValueField;
import app.clinical.Logger;
import app.clinical.NamedList;
import app.clinical.Pair;
import app.clinical.ScaledSize;
import app.clinical.Session;
import app.clinical.SmartList;
import app.clinical.Transformer2;
import app.clinical.ClinicalNode;
import app.clinical.GrowthChartScreen;

@SuppressLint("ViewConstructor")
public class PxAppAndroidLineChartWidget<X, Y> extends LineChart implements ChartView<X, Y>
{


//============================================================================================================
// ATTRIBUTES
//============================================================================================================
private Transformer2<Pair<X, Y>, Boolean> shouldHighlightFunction = null;
/**
 * Kept so float axis values can be turned back into X or Y for formatters and the highlight
 * filter.
 */
private Class<X> xClass = null;
private Class<Y> yClass = null;
/**
 * Despite the names, these hold pixel sizes produced by setPadding and are used by onMeasure. The
 * initial -1 means unset.
 */
private int widthDp = -1;
private int heightDp = -1;
private String units = "";
/**
 * Each band stores its lower y value as width, its upper y value as height and a colour int as
 * scale factor. onDraw reads them back the same way.
 */
private SmartList<ScaledSize> pendingBands = new SmartList<>();
private Paint paint = new Paint();


//============================================================================================================
// PUBLIC FUNCTIONS
//============================================================================================================
public PxAppAndroidLineChartWidget(Context context, Class<X> xClass, Class<Y> yClass)
{
	super(context);
	this.xClass = xClass;
	this.yClass = yClass;

	// Date x values need DateAxisRenderer; all other x types use the default renderer.
	if (xClass.equals(DateTime.class))
	{
		// Date x values need a dedicated axis renderer
		setXAxisRenderer(new DateAxisRenderer(this));
	}

	setMaxHighlightDistance(30);
	setKeepPositionOnRotation(true);
	setLegendEnabled(false);

	// An empty LineData is set at once so getLineData is never null when the first series is
	// added.
	LineData lineData = new LineData();
	setData(lineData);

	XAxis xAxis = getXAxis();
	xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
	xAxis.setDrawAxisLine(false);
	xAxis.setDrawGridLines(false);
	xAxis.setLabelCount(4, false);


	YAxis yAxis = getYAxis();
	yAxis.setDrawGridLines(true);
	yAxis.setDrawAxisLine(false);
	// Only the left axis is used: getYAxis returns it and the right axis is disabled below.
	setRendererLeftYAxis(new DecimalLimitedYAxisRenderer(mViewPortHandler, yAxis, mLeftAxisTransformer));

	getAxisRight().setEnabled(false);

	getDescription().setText("");
	getDescription().setTextSize(10);

	setDragDecelerationFrictionCoef(.6f);

	setMarker(new PxAppAndroidLineChartMarker(getContext(), this));

	// This makes the library call autoScale on each draw, which applies the visible-range y
	// scaling.
	setAutoScaleMinMaxEnabled(true);
}


//============================================================================================================
// PRIVATE FUNCTIONS
//============================================================================================================
private Pair<Float, Float> getMinMaxY()
{
	// Returns the y range of the entries inside the visible x range. For example, visible x 10..20
	// with entries (12, 5) and (18, 9) gives (5, 9).
	float yMin = Float.POSITIVE_INFINITY;
	float yMax = Float.NEGATIVE_INFINITY;
	float xMin = getLowestVisibleX();
	float xMax = getHighestVisibleX();
	for (int i = 0; i < mData.getDataSetCount(); i++)
	{
		RangeLineDataSet dataSet = (RangeLineDataSet) mData.getDataSetByIndex(i);

		ArrayList<Entry> entries = dataSet.getEntriesInRange(xMin, xMax, true);
		for (int j = 0; j < entries.size(); j++)
		{
			float y = entries.get(j).getY();
			yMin = Math.min(y, yMin);
			yMax = Math.max(y, yMax);
		}
	}

	// Still +infinity means no data set had a visible entry.
	if (yMin != Float.POSITIVE_INFINITY)
	{
		return Pair.ofFloats(yMin, yMax);
	}
	else
	{
		// Nothing in the visible range: fall back to the y value of a single entry per data set.
		float expectedDaysBetweenData = xMax - xMin;
		float closestDistance = Float.MAX_VALUE;
		float closestY = 0f;
		for (int iSet = 0; iSet < mData.getDataSetCount(); iSet++)
		{
			RangeLineDataSet dataSet = (RangeLineDataSet) mData.getDataSetByIndex(iSet);
			// Rounding DOWN picks the entry at or just before the left edge. The one whose x is
			// nearest xMin wins, and its y is returned as both min and max. If no set yields an
			// entry, the result is (0, 0).
			int entryIndex = dataSet.getEntryIndex(xMin, Float.NaN, DataSet.Rounding.DOWN);
			if (entryIndex < 0)
			{
				continue;
			}
			Entry entry = dataSet.getEntryForIndex(entryIndex);

			float delta = Math.abs(xMin - entry.getX());
			if (delta < closestDistance)
			{
				closestY = entry.getY();
				closestDistance = delta;
			}
		}

		return Pair.ofFloats(closestY, closestY);
	}
}


private float getMinX()
{
	// Scans every entry of every set. With no entries at all the result stays Float.MAX_VALUE.
	float xMin = Float.MAX_VALUE;
	List<ILineDataSet> lineData = getData().getDataSets();

	for (int iSet = 0; iSet < lineData.size(); iSet++)
	{
		ILineDataSet lines = lineData.get(iSet);
		int nPoints = lines.getEntryCount();
		for (int iElement = 0; iElement < nPoints; iElement++)
		{
			float x = lines.getEntryForIndex(iElement).getX();
			if (x < xMin)
			{
				xMin = x;
			}
		}
	}

	return xMin;
}


private void drawLabels(Canvas canvas)
{
	paint.setColor(Color.BLACK);
	paint.setTextSize(30);

	float xMin = getLowestVisibleX();
	float xMax = getHighestVisibleX();

	List<ILineDataSet> dataSets = getLineData().getDataSets();
	for (int i = 0; i < dataSets.size(); ++i)
	{
		RangeLineDataSet dataSet = (RangeLineDataSet) dataSets.get(i);
		// Only clipped sets, which addLineSeries creates, get a label. It is drawn in black at 30
		// px, ends at the last visible entry and sits 15 px above it.
		if (dataSet.getClipped())
		{
			SmartList<Entry> entries = dataSet.getEntriesInRange(xMin, xMax, true);
			Entry entry = entries.peekLast();
			if (entry != null)
			{
				String txt = dataSet.getLabel();
				MPPointD pos = getPixelForValues(entry.getX(), entry.getY(), AxisDependency.LEFT);
				canvas.drawText(txt, (float) pos.x - paint.measureText(txt), (float) pos.y - 15, paint);
			}
		}
	}
}


private static <X, Y> RangeLineDataSet createDataSet(String displayText, SmartList<Pair<X, Y>> seriesData)
{
	ArrayList<Entry> entries = new SmartList<>();
	for (int i = 0; i < seriesData.size(); i++)
	{
		Pair<X, Y> value = seriesData.get(i);
		X x = value.getFirst();
		Y y = value.getSecond();
		// Each pair becomes one Entry through LabelledValueField.toFloat, in input order.
		entries.add(new Entry(LabelledValueField.toFloat(x), LabelledValueField.toFloat(y)));
	}

	return new RangeLineDataSet(entries, displayText);
}


private boolean isHighlightAllowed(float x, float y)
{
	// With no filter set, every highlight is allowed.
	if (shouldHighlightFunction == null)
	{
		return true;
	}

	// The float point is turned back into X and Y so the filter sees the caller's types.
	Pair<X, Y> point = new Pair<>(LabelledValueField.convertFloat(x, xClass), LabelledValueField.convertFloat(y, yClass));
	return shouldHighlightFunction.apply(point);
}


//============================================================================================================
// PUBLIC FUNCTIONS
//============================================================================================================
@Override
public void zoomToRange(X xStart, X xEnd)
{
	float start = LabelledValueField.toFloat(xStart);
	float end = LabelledValueField.toFloat(xEnd);
	// The current axis maximum stays the right edge, so only the width end - start matters and
	// xStart does not set the left position.
	float xHighestVisible = mXAxis.getAxisMaximum();

	float width = end - start;
	float height = 1f;

	float lowestPx = xHighestVisible - width;
	float xMin = getMinX();
	// The axis minimum is lowered to fit the window when needed. Example: axis max 100 and range
	// 60..80 give width 20 and lowestPx 80. With data starting at x 10, newXMin is 10, the
	// distance is 90, the proportion is 4.5, and at a current scale of 1 the zoom is 4.5x.
	float newXMin = lowestPx < xMin ? lowestPx : xMin;
	mXAxis.setAxisMinimum(newXMin);

	float distFromLeftEdge = xHighestVisible - newXMin;
	float proportion = LabelledValueField.divide(distFromLeftEdge, width);

	// zoom multiplies the current scale, so the target scale is divided by the existing one.
	// height 1 resets the y scale to 1.
	float scaleX = proportion / getScaleX();
	float scaleY = height / getScaleY();
	zoom(scaleX, scaleY, 0, 0);
	postInvalidate();
}


@Override
public void setSeries(SmartList<NamedList<X, Y>> seriesSet)
{
	for (int i = 0; i < seriesSet.size(); i++)
	{
		NamedList<X, Y> series = seriesSet.get(i);
		// Every series is added through addLineSeries with BAR_COLOR. They are therefore clipped:
		// they get end labels and cannot be highlighted.
		addLineSeries(series.getName(), series.getItems(), GrowthChartScreen.BAR_COLOR);
	}
}


@Override
public void centerOn(X x, Y y)
{
	centerViewTo(LabelledValueField.toFloat(x), LabelledValueField.toFloat(y), AxisDependency.LEFT);
	postInvalidate();
}


@Override
public void refresh()
{
	// Replaces the list rather than clearing it, so a view given this list by copyTo keeps its
	// bands.
	pendingBands = new SmartList<>();
}


@Override
protected void autoScale()
{
	// Replaces the library's own scaling: the left axis range comes from getMinMaxY. The matrices
	// are rebuilt afterwards so the new range applies in this draw.
	Pair<Float, Float> data = getMinMaxY();
	float yMin = data.getFirstFloat();
	float yMax = data.getSecondFloat();
	getYAxis().calculate(yMin, yMax);

	prepareOffsetMatrix();
	prepareValuePxMatrix();
}


@Override
public void setPadding(int w, int h)
{
	// The dp arguments are stored converted to pixels, which onMeasure and the draw-failure log
	// use.
	widthDp = ViewUtils.dpToPx(w);
	heightDp = ViewUtils.dpToPx(h);
}


@Override
public void clear()
{
	getLineData().clearValues();
}


@Override
protected void drawMarkers(Canvas canvas)
{
	if (mMarker != null && isDrawMarkersEnabled() && valuesToHighlight())
	{
		for (int iHighlight = 0; iHighlight < mIndicesToHighlight.length; iHighlight++)
		{
			Highlight highlight = mIndicesToHighlight[iHighlight];

			IDataSet set = mData.getDataSetByIndex(highlight.getDataSetIndex());
			if (set != null)
			{
				Entry e = mData.getEntryForHighlight(mIndicesToHighlight[iHighlight]);
				int entryIndex = set.getEntryIndex(e);

				// Highlights beyond the current animation phase or outside the viewport are
				// skipped. refreshContent runs before draw so the marker is measured with the new
				// text.
				if (e == null || entryIndex > set.getEntryCount() * mAnimator.getPhaseX())
				{
					continue;
				}

				float[] pos = getMarkerPosition(highlight);

				// check bounds
				if (!mViewPortHandler.isInBounds(pos[0], pos[1]))
				{
					continue;
				}

				// callbacks to update the content
				mMarker.refreshContent(e, highlight);

				// draw the marker
				mMarker.draw(canvas, pos[0], pos[1]);
			}
		}
	}
}


@Override
public void addPendingBand(Y yMin, Y yMax, int bgScaleFactor)
{
	// Converts to floats right away. The band is kept until refresh replaces the list and is drawn
	// on every onDraw.
	ScaledSize band = new ScaledSize(LabelledValueField.toFloat(yMin), LabelledValueField.toFloat(yMax), bgScaleFactor);
	pendingBands.add(band);
}


@Override
public boolean getPxEnabled()
{
	return mTouchEnabled;
}


public String getUnits()
{
	return units;
}


@Override
public boolean getVisible()
{
	return ViewUtils.isVisible(this);
}


public YAxis getYAxis()
{
	return getAxisLeft();
}


@Override
public void highlightValue(Highlight highlight, boolean callListener)
{
	if (highlight != null)
	{
		int index = highlight.getDataSetIndex();
		RangeLineDataSet set = (RangeLineDataSet) getLineData().getDataSetByIndex(index);
		// A highlight on a clipped set clears the current highlight instead of leaving it
		// unchanged. A null highlight goes through to clear.
		if (set.getClipped())
		{
			super.highlightValue(null, callListener);
			return;
		}
	}

	if (highlight == null || isHighlightAllowed(highlight.getX(), highlight.getY()))
	{
		super.highlightValue(highlight, callListener);
	}
}


public void addLineSeries(String displayText, SmartList<Pair<X, Y>> seriesData, int lineColor)
{
	RangeLineDataSet dataSet = createDataSet(displayText, seriesData);

	dataSet.setDrawCircles(false);
	dataSet.setColor(lineColor);
	dataSet.setLineWidth(1.2f);
	dataSet.setDrawValues(false);
	dataSet.setDrawHighlightIndicators(false);

	// Clipped marks this set as a reference line: drawLabels labels it and highlightValue rejects
	// it.
	dataSet.setClipped(true);

	getLineData().addDataSet(dataSet);
	notifyDataSetChanged();
}


@Override
protected void onDraw(Canvas canvas)
{
	if (mData == null)
	{
		super.onDraw(canvas);
	}
	else
	{
		float yTop = mViewPortHandler.contentTop();
		float yBottom = mViewPortHandler.contentBottom();
		float xLeft = mViewPortHandler.contentLeft();
		float xRight = mViewPortHandler.contentRight();

		// Draw bands
		for (int iBand = 0; iBand < pendingBands.size(); iBand++)
		{
			ScaledSize band = pendingBands.get(iBand);
			float top = band.getWidth();
			float bottom = band.getHeight();
			int scaleFactor = band.getScaleFactor();

			// The band's scale factor is used directly as the paint colour.
			paint.setColor(scaleFactor);
			// Only the y pixel matters, so x 0 is used. The first value's pixel lies below the
			// second's, because larger values sit higher on screen.
			float yMin = (float) (getPixelForValues(0, top, AxisDependency.LEFT)).y; // Blind cast to float
			float yMax = (float) (getPixelForValues(0, bottom, AxisDependency.LEFT)).y;
			// A band is skipped when its first value's pixel is above the content top or its
			// second value's pixel is below the content bottom. The rectangle is then clamped to
			// the content area.
			if (yMin < yTop || yMax > yBottom)
			{
				continue;
			}

			canvas.drawRect(xLeft, Math.max(yMax, yTop), xRight, Math.min(yMin, yBottom), paint);
		}

		try
		{
			// Any Throwable from the library drawing is logged with patient summary, units and
			// size rather than propagated. Labels are still drawn afterwards.
			super.onDraw(canvas);
		}
		catch (Throwable e)
		{
			ClinicalNode patient = Session.getForegroundPatient();
			String message = "Failed to draw chart."
				+ " Patient: " + (patient != null ? patient.getSummaryText() : null) + "."
				+ " Units: " + units + "."
				+ " Width: " + widthDp + "."
				+ " Height: " + heightDp + ".";
			Logger.log(message);
			Logger.logError(e);
		}

		drawLabels(canvas);
	}
}


@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
	// The stored pixel sizes feed into the measure specs through
	// PxScaledImageView.makeMeasureSpecFor before normal measuring.
	widthMeasureSpec = PxScaledImageView.makeMeasureSpecFor(widthDp, widthMeasureSpec);
	heightMeasureSpec = PxScaledImageView.makeMeasureSpecFor(heightDp, heightMeasureSpec);
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}


@Override
public void copyTo(ChartView<X, Y> view)
{
	// A view of another type is only logged and left unchanged.
	if (!(view instanceof PxAppAndroidLineChartWidget))
	{
		Logger.logWarning("Trying to copy a" + view.getClass() + ". Should be a PxAppAndroidLineChartWidget. ");
	}
	else
	{
		int xLabelColour = getXAxis().getTextColor();
		int dLabelColour = getDescription().getTextColor();
		ValueFormatter xLabelFormatter = getXAxis().getValueFormatter();
		float xMax = getXAxis().getAxisMaximum();
		float xMin = getXAxis().getAxisMinimum();
		int lLabelCount = getXAxis().getLabelCount();
		int yLabelColour = getYAxis().getTextColor();
		int yGridColour = getYAxis().getGridColor();
		ValueFormatter yLabelFormatter = getYAxis().getValueFormatter();
		boolean legendEnabled = mLegend.isEnabled();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		MPPointF center = getCenter();
		// Converts the centre pixel to a data point so the replacement can be centred on the same
		// values after the same zoom.
		MPPointD anchor = getTransformer(AxisDependency.LEFT).getValuesByTouchPoint(center.x, center.y);
		float friction = getDragDecelerationFrictionCoef();

		PxAppAndroidLineChartWidget<X, Y> replacementView = (PxAppAndroidLineChartWidget<X, Y>) view;
		XAxis xAxis = replacementView.getXAxis();
		YAxis yAxis = replacementView.getYAxis();

		// The data object and the band list below are shared with the replacement, not copied.
		replacementView.setData(getData());
		replacementView.setUnits(getUnits());
		replacementView.setVisible(getVisible());
		replacementView.setBackground(getBackground());
		replacementView.setPxEnabled(mTouchEnabled);
		replacementView.setLegendEnabled(legendEnabled);
		replacementView.shouldHighlightFunction = shouldHighlightFunction;
		replacementView.pendingBands = pendingBands;
		// Zoom comes before centring, so centreViewTo works at the new scale.
		replacementView.zoom(scaleX, scaleY, 0, 0);
		replacementView.centerViewTo((float) anchor.x, (float) anchor.y, AxisDependency.LEFT);

		xAxis.setTextColor(xLabelColour);
		xAxis.setValueFormatter(xLabelFormatter);
		xAxis.setAxisMaximum(xMax);
		xAxis.setAxisMinimum(xMin);
		xAxis.setLabelCount(lLabelCount);
		yAxis.setTextColor(yLabelColour);
		yAxis.setGridColor(yGridColour);
		yAxis.setValueFormatter(yLabelFormatter);

		replacementView.setDragDecelerationFrictionCoef(friction);

		replacementView.postInvalidate();
	}
}


@Override
public void setBackgroundColour(Colour backgroundColour)
{
	// Applies the Colour value as the view background.
	setBackgroundColor(backgroundColour.getValue());
}


@Override
public void setForegroundColour(Colour foregroundColour)
{
	int color = foregroundColour.getValue();
	getDescription().setTextColor(color);
	getXAxis().setTextColor(color);
	getYAxis().setTextColor(color);
	getLegend().setTextColor(color);

	// Grid lines use the foreground colour at 30% alpha. The description, axis labels and legend
	// use it in full.
	int alphaColor = ColorUtil.withAlpha(color, .3f);
	getYAxis().setGridColor(alphaColor);
}


@Override
public void setPxEnabled(boolean enabled)
{
	setTouchEnabled(enabled);
}


@Override
public void setShouldHighlightFunction(Transformer2<Pair<X, Y>, Boolean> shouldHighlight)
{
	this.shouldHighlightFunction = shouldHighlight;
}


@Override
public void setUnits(String units)
{
	this.units = units;
}


@Override
public void setVisible(boolean visible)
{
	ViewUtils.applyVisibility(this, visible);
}


@Override
public void setXAxisFormatter(Transformer2<X, String> formatter)
{
	getXAxis().setValueFormatter(new ValueFormatter()
	{
		@Override
		public String getFormattedValue(float value)
		{
			// The axis float is turned back into X before the caller's formatter runs, so the
			// formatter always receives the caller's X type.
			X x = LabelledValueField.convertFloat(value, xClass);
			return formatter.apply(x);
		}
	});
}


@Override
public void setXAxisMax(X x)
{
	getXAxis().setAxisMaximum(LabelledValueField.toFloat(x));
	postInvalidate();
}


public void setXAxisMin(X x)
{
	getXAxis().setAxisMinimum(LabelledValueField.toFloat(x));
	postInvalidate();
}


public void setYAxisFormatter(Transformer2<Y, String> formatter)
{
	getYAxis().setValueFormatter(new ValueFormatter()
	{
		@Override
		public String getFormattedValue(float value)
		{
			Y y = LabelledValueField.convertFloat(value, yClass);
			return formatter.apply(y);
		}
	});
}


@Override
public void addSeries(String displayText, SmartList<Pair<X, Y>> seriesData, int lineColor, boolean isScatterPlot)
{
	RangeLineDataSet dataSet = createDataSet(displayText, seriesData);
	// Unlike addLineSeries, the set is not clipped, so it stays highlightable and gets no end
	// label. Circles are drawn only for a scatter plot.
	dataSet.setDrawCircleHole(false);
	dataSet.setDrawCircles(isScatterPlot);
	dataSet.setCircleRadius(3.5f);
	dataSet.setCircleColor(lineColor);
	dataSet.setColor(lineColor);
	dataSet.setLineWidth(2.2f);
	dataSet.setDrawValues(false);
	dataSet.setDrawHighlightIndicators(false);

	getLineData().addDataSet(dataSet);
	notifyDataSetChanged();
}


public void setLegendEnabled(boolean enabled)
{
	getLegend().setEnabled(enabled);
}

}
