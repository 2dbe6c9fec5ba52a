/*
 * Draws a ScoreGrid through an AndroidCanvasRenderer that wraps each frame's Canvas, and turns
 * confirmed single taps into grid events. setGraphView must be called before the first draw,
 * because it stores the grid, fixes the view's size from the grid's rows and columns, and installs
 * the tap listener.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.clinical.Logger;
import app.clinical.ObservationUtil;
import app.clinical.PixelRect;
import app.clinical.ScoreGrid;
import px.mw.android.screen.util.PxAbstractGestureTouchListener;
import px.mw.android.util.AndroidCanvasRenderer;

public class GraphView extends View {
    private ScoreGrid graph = null;
    private AndroidCanvasRenderer renderer = new AndroidCanvasRenderer();

    public GraphView(Context context) {
        super(context);
    }

    private void updateLayoutSize() {
        // Each row is 24 units high and each column 36 units wide, multiplied by the density
        // scale, e.g. 5 rows at scale 2 gives 240px.
        int height = this.graph.getRowCount() * 24 * AndroidCanvasRenderer.getDensityScale();
        int width = this.graph.getColumnCount() * 36 * AndroidCanvasRenderer.getDensityScale();
        this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    public void handleTap(MotionEvent e) {
        // Dividing the touch x by the density scale turns pixels back into the same unscaled units
        // the layout size was built from.
        float x = e.getX() / (float)AndroidCanvasRenderer.getDensityScale();
        ObservationUtil.publishEvent(graph, (int)x);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sets a hardware layer on every draw, before the renderer is pointed at this frame's
        // canvas.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        this.renderer.setCanvas(canvas);
        // Only the canvas clip area is passed to the grid as the region to draw.
        PixelRect clip = this.renderer.getClipRect();
        Logger.log("Rendering " + this.graph.getTitle());
        this.graph.draw(this.renderer, clip);
        Logger.log("Rendered " + this.graph.getTitle());
    }

    public void setGraphView(ScoreGrid graphView) {
        this.graph = graphView;
        this.updateLayoutSize();
        this.setOnTouchListener(new PxAbstractGestureTouchListener(this) {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                GraphView.this.handleTap(e);
                return true;
            }
        });
    }
}
