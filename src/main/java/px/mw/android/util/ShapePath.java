/*
 * An android Path that records the steps of a GraphicsSink.PathVisitor in point coordinates, which
 * drawPath and drawOutline then scale.
 */
package px.mw.android.util;

import android.graphics.Path;

import app.clinical.FloatPoint;
import app.clinical.GraphicsSink;

class ShapePath extends Path implements GraphicsSink.PathVisitor
{
	@Override
	public void visitLine(FloatPoint point, FloatPoint control)
	{
		float pX = point.getX();
		float pY = point.getY();
		// Adds a quadratic curve bent by the control point, ending at point.
		this.quadTo(control.getX(), control.getY(), pX, pY);
	}
	
	@Override
	public void visitMove(FloatPoint point)
	{
		this.moveTo(point.getX(), point.getY());
	}
	
	@Override
	public void visitCurve(FloatPoint point, FloatPoint controlA, FloatPoint controlB)
	{
		float pX = point.getX();
		float pY = point.getY();
		this.cubicTo(controlA.getX(), controlA.getY(), controlB.getX(), controlB.getY(), pX, pY);
	}
	
	@Override
	public void visitClose(FloatPoint point)
	{
		// Adds a straight line to the point without calling close().
		this.lineTo(point.getX(), point.getY());
	}
}
