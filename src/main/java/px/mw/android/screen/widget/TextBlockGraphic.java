/*
 * Graphic for a camera overlay that draws one recognised TextBlock: it strokes the block's
 * bounding box and writes each component line's text at that line's box. Every coordinate goes
 * through translateX and translateY to map it into overlay space. The two Paint objects are static
 * and are set up by the first instance, after which all instances share them.
 */
package px.mw.android.screen.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import java.util.Iterator;

public class TextBlockGraphic extends PxCameraGraphicOverlay.Graphic {
    private static Paint boxPaint = null;
    private static Paint textPaint = null;
    private final TextBlock textBlock;

    public TextBlockGraphic(PxCameraGraphicOverlay overlay, TextBlock textBlock) {
        super(overlay);
        this.textBlock = textBlock;
        // Set up only once; later instances reuse the same static paints.
        if (boxPaint == null) {
            boxPaint = new Paint();
            boxPaint.setColor(-1);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4.0F);
        }

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setColor(-1);
            textPaint.setTextSize(54.0F);
        }

        // Asks the overlay to redraw now that this graphic has been added.
        this.invalidate();
    }

    public void draw(Canvas canvas) {
        if (this.textBlock != null) {
            // The box is copied into a float rectangle and each edge is translated separately.
            RectF rect = new RectF(this.textBlock.getBoundingBox());
            rect.left = this.translateX(rect.left);
            rect.top = this.translateY(rect.top);
            rect.right = this.translateX(rect.right);
            rect.bottom = this.translateY(rect.bottom);
            canvas.drawRect(rect, boxPaint);
            Iterator components = this.textBlock.getComponents().iterator();

            while (components.hasNext()) {
                Text each =  (Text) components.next();
                // Each line is drawn from its box's left edge, with its box's bottom used as the
                // text baseline.
                float left = this.translateX(each.getBoundingBox().left);
                float bottom = this.translateY(each.getBoundingBox().bottom);
                canvas.drawText(each.getValue(), left, bottom, textPaint);
            }

        }
    }

    public TextBlock getTextBlock() {
        return this.textBlock;
    }
}
