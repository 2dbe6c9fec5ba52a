/*
 * Popup marker for PxAppAndroidLineChartWidget that shows the highlighted entry's x and y,
 * formatted with the chart's own axis formatters and followed by the chart's units. The chart
 * places it through an offset computed by PopupPositioner from the touch point, the marker size
 * and the chart width.
 */
package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.Pair;
import app.clinical.PopupPositioner;
import app.clinical.StringUtils;

@SuppressLint("ViewConstructor")
public class PxAppAndroidLineChartMarker extends MarkerView
{


//============================================================================================================
// ATTRIBUTES
//============================================================================================================
private PxTextView x = null;
private PxTextView y = null;


//============================================================================================================
// PUBLIC FUNCTIONS
//============================================================================================================
public PxAppAndroidLineChartMarker(Context context, PxAppAndroidLineChartWidget chart)
{
	// Inflates the marker layout, whose x and y text views are then looked up. setChartView binds
	// the chart so the later getChartView calls return it.
	super(context, R.layout.pxappandroidlinewidget_marker);
	x = findViewById(R.id.x);
	y = findViewById(R.id.y);
	setChartView(chart);
}


@Override
public MPPointF getOffsetForDrawingAtPoint(float posx, float posy)
{
	float graphW = getChartView().getWidth();
	// The chart width is passed in so PopupPositioner can keep the popup within the chart
	// horizontally.
	Pair<Float, Float> offset = PopupPositioner.computeOffset(posx, posy, getWidth(), getHeight(), graphW);

	MPPointF offsetF = new MPPointF();
	offsetF.x = offset.getFirstFloat();
	offsetF.y = offset.getSecondFloat();

	return offsetF;
}


@Override
public void refreshContent(Entry e, Highlight highlight)
{
	float valX = e.getX();
	float valY = e.getY();

	// The cast assumes the marker was built with a PxAppAndroidLineChartWidget, as the constructor
	// requires, because getUnits and getYAxis exist only there.
	PxAppAndroidLineChartWidget chartView = (PxAppAndroidLineChartWidget) getChartView();
	AxisBase xAxis = chartView.getXAxis();
	AxisBase yAxis = chartView.getYAxis();
	ValueFormatter xFormatter = xAxis.getValueFormatter();
	ValueFormatter yFormatter = yAxis.getValueFormatter();
	String xValue = xFormatter.getFormattedValue(valX);
	String units = chartView.getUnits();
	// The formatted y value and the units are joined with a space separator, so a value of 72.5
	// with units "kg" reads "72.5 kg".
	String yValue = StringUtils.join(" ", yFormatter.getFormattedValue(valY), units);
	x.setText(xValue);
	y.setText(yValue);

	// Called after the text is set because MarkerView's refreshContent measures and lays out the
	// view, which then sizes the popup to the new text.
	super.refreshContent(e, highlight);
}


}
