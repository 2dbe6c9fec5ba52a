/*
 * Receives batches of text blocks from a vision detector and redraws them on a camera overlay,
 * logging each recognised text value for debugging.
 */
package app.clinical;

import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

import px.mw.android.screen.widget.PxCameraGraphicOverlay;
import px.mw.android.screen.widget.TextBlockGraphic;

public class OcrProcessor implements Detector.Processor<TextBlock>
{

    private PxCameraGraphicOverlay<TextBlockGraphic> overlay = null;

    public OcrProcessor(PxCameraGraphicOverlay<TextBlockGraphic> p)
    {
        overlay = p;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections)
    {
        // Clear out previously detected text blocks
        overlay.clearGraphics();

        SparseArray<TextBlock> items = detections.getDetectedItems();
        // SparseArray is walked by position with valueAt, not by key.
        for (int i = 0; i < items.size(); i ++)
        {
            // A block is still added as a graphic when it or its value is null; only the log line
            // is skipped.
            TextBlock code = items.valueAt(i);

            if (code != null && code.getValue() != null)
            {
                Log.d("OcrDetectorProcessor", "Text detected! " + code.getValue());
            }

            TextBlockGraphic graphic = new TextBlockGraphic(overlay, code);
            overlay.addGraphic(graphic);
        }
    }

    @Override
    public void release()
    {
        // Releasing the processor leaves the overlay with no graphics.
        overlay.clearGraphics();
    }
}
