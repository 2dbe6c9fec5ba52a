/*
 * Implements GraphicsSink on an Android Canvas, multiplying coordinates and sizes given in points
 * by an integer density scale fixed in the constructor, and dividing measurements by it. setCanvas
 * must supply the canvas before any drawing, setScale or getClipRect call. One Paint and one
 * TextPaint are reconfigured by each call, so any setting one call leaves on them carries into the
 * next. drawPath and drawOutline cast their path to an android Path, as produced by the ShapePath
 * supplier that registerFactory installs.
 */
package px.mw.android.util;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import px.mw.android.PxApplication;

import app.clinical.FloatPoint;
import app.clinical.GraphicsSink;
import app.clinical.PixelRect;
import app.clinical.Provider;
import app.clinical.TextLayout;

/**
 * Draws onto an Android Canvas, scaling points to pixels by the display density.
 */

public class AndroidCanvasRenderer implements GraphicsSink
{
	private Canvas canvas = null;

	private int scale = 1;
	private TextPaint textPaint = new TextPaint();
	private Paint paint = new Paint();
	private FontMetrics fontMetrics = new FontMetrics();

	public AndroidCanvasRenderer()
	{
		// Scale the points by the device scale.
		scale = getDensityScale();
	}

	/**
	 * Returns the factor by which points are scaled to pixels by the onscreen rendering in Android.
	 * @return the factor by which points are scaled to pixels
	 */
	public static int getDensityScale()
	{
		// Baseline density is 160 dpi, so 480 dpi gives 3 and 240 dpi rounds 1.5 up to 2.
		return Math.round((float)PxApplication.getCurrentActivity().getResources().getDisplayMetrics().densityDpi / 160);
	}

	private TextPaint configureTextPaint(float size, boolean isBold)
	{

		textPaint.setTextSize(size * scale);
		textPaint.setFakeBoldText(isBold);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		return textPaint;
	}

	private Paint getFillPaint(int status)
	{
		paint.setColor(status);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	private float getLineHeight(FontMetrics fm)
	{
		// For top -20, bottom 5 and leading 2 the line is 27 pixels.
		return fm.bottom - fm.top + fm.leading;
	}

	private Paint getStrokePaint(int status)
	{
		paint.setColor(status);
		paint.setStyle(Paint.Style.STROKE);
		// scale set as default for all lines
		paint.setStrokeWidth(scale);
		return paint;
	}

	private RectF toRectF(PixelRect rectangle)
	{
		float width = rectangle.getWidth();
		float height = rectangle.getHeight();
		float x = rectangle.getX();
		float y = rectangle.getY();
		// With scale 2, x 5, y 10, width 20 and height 8 become left 10, top 20, right 50 and
		// bottom 36.
		return new RectF(x * scale, y * scale, (x + width) * scale, (y + height) * scale);
	}

	public static void registerFactory()
	{
		TextLayout.setPathBuilderSupplier(new Provider<PathVisitor>() {

			@Override
			public PathVisitor get() {
				return new ShapePath();
			}
		});
	}


	private void beginTransform(FloatPoint center)
	{
		float cx = center.getX() * scale;
		float cy = center.getY() * scale;
		// Paths are then drawn in points about the center; each caller restores the canvas in a
		// finally block.
		canvas.save();
		canvas.translate(cx, cy);
		canvas.scale(scale, scale);
	}


	@Override
	public void setScale(double rotation)
	{
		// Canvas.rotate takes degrees about the current origin, and the rotation stays on the
		// canvas until its state is restored.
		canvas.rotate((float) rotation);
	}

	@Override
	public void setFill(int colour, PixelRect visible)
	{
		RectF r = toRectF(visible);
		canvas.drawOval(r, getFillPaint(colour));
	}

	@Override
	public void drawPath(int colour, FloatPoint center, PathVisitor path)
	{
		beginTransform(center);
		try
		{
			Paint p = getStrokePaint(colour);
			// The canvas is already scaled, so a width of 1.0 still draws scale pixels wide.
			p.setStrokeWidth(1.0f);
			canvas.drawPath((Path)path, p);
		}
		finally
		{
			canvas.restore();
		}
	}
	@Override
	public int measureWidth(float textSize, boolean bold)
	{
		TextPaint p = configureTextPaint(textSize, bold);
		p.getFontMetrics(fontMetrics);
		// Returns the line height in points, rounded up: 27 pixels at scale 2 gives 14.
		return (int)Math.ceil(getLineHeight(fontMetrics) / scale);
	}

	@Override
	public void setStroke(int colour, PixelRect visible)
	{
		RectF r = toRectF(visible);
		canvas.drawRect(r, getFillPaint(colour));
	}

	@Override
	public void drawText(String text, int colour, FloatPoint location, boolean bold, float textSize)
	{
		TextPaint p = configureTextPaint(textSize, bold);
		p.setColor(colour);
		float textX = location.getX() * scale;
		p.getFontMetrics(fontMetrics);
		// ascent is negative, so location marks the top of the text: y 10 at scale 2 with ascent
		// -15 gives a baseline of 35.
		float textY = location.getY() * scale - fontMetrics.ascent;
		canvas.drawText(text, textX, textY, p);
	}

	@Override
	public void drawCurve(int colour, FloatPoint A, FloatPoint B, float[] dashes, float width)
	{
		Path path = new Path();
		path.moveTo(A.getX() * scale, A.getY() * scale);
		path.lineTo(B.getX() * scale, B.getY() * scale);

        Paint p = getStrokePaint(colour);
		p.setStrokeWidth(width * scale);
		if (dashes != null)
		{
			// Cloned so the caller's array is untouched; {4, 2} at scale 3 becomes {12, 6}.
			dashes = dashes.clone();
			for (int i = 0; i < dashes.length; i += 1)
				dashes[i] *= scale;
			p.setPathEffect(new DashPathEffect(dashes, 0));
		}

		canvas.drawPath(path, p);
		// Cleared so the shared paint draws solid lines in later calls.
		p.setPathEffect(null);
	}
	
	@Override
	public int measureText(String text, float textSize, boolean bold)
	{
		TextPaint p = configureTextPaint(textSize, bold);
		// Pixel width back to points, rounded up: 45 pixels at scale 2 gives 23.
		return (int)Math.ceil(p.measureText(text) / scale);
	}

	@Override
	public void drawOutline(int colour, FloatPoint center, PathVisitor path)
	{
		beginTransform(center);
		try
		{
			canvas.drawPath((Path)path, getFillPaint(colour));
		}
		finally
		{
			canvas.restore();
		}
	}

	@Override
	public void setClip(int colour, PixelRect visible)
	{
		RectF r = toRectF(visible);
		canvas.drawOval(r, getStrokePaint(colour));
	}

	@Override
	public void setOpacity(int colour, PixelRect visible)
	{
		RectF r = toRectF(visible);
		Paint p = getStrokePaint(colour);
		canvas.drawRect(r, p);
	}
	
	public PixelRect getClipRect()
	{
		Rect bounds = canvas.getClipBounds();
		int r = bounds.right;
		int l = bounds.left;
		int b = bounds.bottom;
		int t = bounds.top;
		// Integer pixel bounds are turned back into points, so one pixel at scale 2 is 0.5.
		return new PixelRect((float)l / scale, (float)t / scale, (float)(r - l) / scale, (float)(b - t) / scale);
	}
	
	public void setCanvas(Canvas canvas)
	{
		this.canvas = canvas;
	}
}
