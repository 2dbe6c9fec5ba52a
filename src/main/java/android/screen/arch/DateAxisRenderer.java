package android.screen.arch;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;

import app.clinical.DateTime;
import app.clinical.TimeAxisScale;
import app.clinical.LabelledValueField;

//-----------------------------------------------------------------------------------------------

/**
 * Draws time labels on the x axis of a line chart
 */
public class DateAxisRenderer
  extends XAxisRenderer
{
  //- Attributes ---------------------------------------------------------------------------------

  // The containing chart
  private PxAppAndroidLineChartWidget chart = null;

  // -------------------------------------------------------------------------------------------

  public DateAxisRenderer(PxAppAndroidLineChartWidget renderer)
  {
    // Values are turned into pixels with the left axis transformer.
    super(renderer.getViewPortHandler(),renderer.getXAxis(),renderer.getTransformer(YAxis.AxisDependency.LEFT));

    chart = renderer;
  }

  // -------------------------------------------------------------------------------------------

  // Draws date labels at the ticks of the visible time range
  @Override
  protected void drawLabels(Canvas c, float posY, MPPointF anchor)
  {
    float angle = mXAxis.getLabelRotationAngle();

    mXAxis.isCenterAxisLabelsEnabled();

    double lowestVisibleX = chart.getLowestVisibleX();
    double highestVisibleX = chart.getHighestVisibleX();

    // The visible x values pass through float, so the time range has only float precision.
    DateTime start = LabelledValueField.convertFloat((float)lowestVisibleX,DateTime.class);
    DateTime end = LabelledValueField.convertFloat((float)highestVisibleX,DateTime.class);

    TimeAxisScale scale = new TimeAxisScale(start, end);
    long interval = scale.getInterval();
    String label;

    // The positions are transformed to this chart's scale
    long[] ticks = scale.getTicks();
    // pointValuesToPixel expects interleaved x and y pairs, so tick i's x is at index 2i and the
    // array must hold two entries per tick.
    float[] positions = TimeAxisScale.toFloatPositions(ticks);

    // The positions are converted to pixels in place.
    mTrans.pointValuesToPixel(positions);

    // Draw the labels only at the ticks
    for(int i=0; i<ticks.length; i++)
    {
      float xPos = positions[i*2];

      // The label format depends on the tick interval.
      label = TimeAxisScale.formatLabel(ticks[i], interval);

      drawLabel(c,label,xPos,posY,anchor,angle);
    }
  }
}
