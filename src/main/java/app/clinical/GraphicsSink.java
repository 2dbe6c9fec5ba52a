/*
 * Receives drawing commands: scale; fill, stroke, clip and opacity settings, each tagged with an
 * int id and a pixel rectangle; paths, outlines, curves and text; and text width measurement. Path
 * and outline geometry arrives through PathVisitor segment callbacks.
 */
package app.clinical;

public interface GraphicsSink {
    void setScale(double scale);

    void setFill(int id, PixelRect rect);

    void drawPath(int id, FloatPoint origin, PathVisitor visitor);

    int measureWidth(float size, boolean bold);

    void setStroke(int id, PixelRect rect);

    void drawText(String text, int id, FloatPoint position, boolean bold, float size);

    void drawCurve(int id, FloatPoint start, FloatPoint end, float[] values, float width);

    int measureText(String text, float size, boolean bold);

    void drawOutline(int id, FloatPoint origin, PathVisitor visitor);

    void setClip(int id, PixelRect rect);

    void setOpacity(int id, PixelRect rect);

    /**
     * Path segments are given as move, straight line, cubic curve with two control points, and
     * close.
     */
    public static interface PathVisitor {
        void visitLine(FloatPoint from, FloatPoint to);

        void visitMove(FloatPoint point);

        void visitCurve(FloatPoint control1, FloatPoint control2, FloatPoint end);

        void visitClose(FloatPoint point);
    }
}
