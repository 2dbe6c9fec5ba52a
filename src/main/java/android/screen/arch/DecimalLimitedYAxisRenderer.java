/*
 * Y-axis chart renderer that lets the library compute axis label values as usual, then caps how
 * many decimal places the labels show.
 */
package android.screen.arch;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import app.clinical.Logger;

public final class DecimalLimitedYAxisRenderer extends YAxisRenderer {

    private static int maxDecimals = 5;

    public DecimalLimitedYAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, yAxis, trans);
    }

    @Override
    protected void computeAxisValues(float min, float max) {
        super.computeAxisValues(min, max);

        // The base computation sets mDecimals first, and any count above maxDecimals is logged
        // with the range and clamped. For example, 7 becomes 5, while 3 stays.
        if (mAxis.mDecimals > maxDecimals) {
            Logger.log("Trying to show labels to " + mAxis.mDecimals +
                    " decimal places for range (" + min + "; " + max + ")");
            mAxis.mDecimals = maxDecimals;
        }
    }
}
