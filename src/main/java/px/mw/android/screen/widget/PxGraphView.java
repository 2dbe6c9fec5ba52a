/*
 * GraphView that paints coloured horizontal bands across the full plot width, on top of the graph.
 * Bands are added with addBand and drawn in onDraw after the superclass, each placed by its two y
 * values scaled to the viewport's current y range; a() also replaces the band list with an empty
 * one.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;

import tpp.ItemList;

public final class PxGraphView extends GraphView {

	private ItemList<Band> bands = new ItemList<Band>();
	
	public PxGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	public void a() {
		super.a();
		bands = new ItemList<Band>();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < bands.size(); i++) {
			Band b = bands.get(i);
			drawBand(canvas, b);
		}
	}


	private void drawBand(Canvas canvas, Band b) {
		float h = this.getGraphContentHeight();
		int top = this.getGraphContentTop();
		
		Viewport vp = this.getViewport();
		double minY = vp.d(false);
		double maxY = vp.e(false);
		// span is the visible y range; the band turns its y values into pixel rows from span,
		// minY, the content height and the content top.
		double span = maxY - minY;
		
		float yT = b.top(minY, span, h, top);
		float yB = b.bottom(minY, span, h, top);
		
		float xL = this.getGraphContentLeft();
		float xR = xL + this.getGraphContentWidth();
		
		int rgb = ContextCompat.getColor(getContext(), b.getColorRes());
		// Each band is filled as a solid rectangle in the colour that its resource resolves to.
		Paint paint = new Paint();		
		paint.setColor(rgb);
		// left top right bottom paint
		canvas.drawRect(xL, yT, xR, yB, paint);
	}


	public void addBand(float y1, float y2, int colorRes) {
		bands.add(new Band(y1, y2, colorRes));
	}

}
