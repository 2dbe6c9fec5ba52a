/*
 * Renders barcodeData as a black-and-white bitmap sized exactly to the view, in Code 128 or QR
 * form. A new bitmap is generated on each size change and after each data or type setter.
 * lastWidth and lastHeight hold the size of the bitmap last drawn, so a layout pass at an
 * unchanged size skips re-encoding. The setters clear that size first, which forces a redraw with
 * the new content.
 */
package android.screen.arch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.clinical.BarcodeControl;
import app.clinical.Logger;

public class BarcodeView extends PxScaledImageView implements BarcodeControl {

    private BarcodeType barcodeType = BarcodeType.CODE128;
    private String barcodeData = "";

    /**
     * -1 never equals a real size, so the next generateBarcode call always encodes.
     */
    private int lastWidth  = -1;
    private int lastHeight = -1;

    public BarcodeView(Context context) {
        super(context);
    }

    private void resetSize(){
        lastWidth = -1;
        lastHeight = -1;
        generateBarcode();
    }

    private void generateBarcode() {

        MultiFormatWriter barcodeWriter = new MultiFormatWriter();
        BitMatrix barcode;

        try {
            int width = getWidth();
            int height = getHeight();

            // Before the first layout the view has no size; onSizeChanged calls back here once it
            // does.
            if(width <= 0 || height <= 0) {
                return;
            }

            if(width != lastWidth || height != lastHeight) {

                lastWidth = width;
                lastHeight = height;

                Logger.log("Generating " + barcodeType + " barcode, " + width + " x " + height + ", " + barcodeData);

                BarcodeFormat bf = getBarcodeFormat();

                // Encoder errors are caught below and logged, and the previous image stays shown.
                barcode = barcodeWriter.encode(barcodeData, bf, width, height);
                Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // The outer variable walks columns and the inner one walks rows, giving one pixel
                // per matrix cell; set bits become black.
                for (int y = 0; y < width; y++) {
                    for (int x = 0; x < height; x++) {
                        barcodeBitmap.setPixel(y, x, barcode.get(y, x) ? Color.BLACK : Color.WHITE);
                    }
                }

                setImage(barcodeBitmap);
                invalidate();
            }

        }
        catch(WriterException | IllegalArgumentException e) {
            Logger.logError(e);
        }

    }

    private BarcodeFormat getBarcodeFormat() {

        switch(barcodeType) {
            case CODE128:
                return BarcodeFormat.CODE_128;
            case QR:
                return BarcodeFormat.QR_CODE;
            // Any type other than the two handled falls back to Code 128 after a warning.
            default:
                Logger.logWarning("Unhandled type " + barcodeType);
                return BarcodeFormat.CODE_128;
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        generateBarcode();
    }

    @Override
    public void setBarcodeData(String barcodeData){
        this.barcodeData = barcodeData;
        resetSize();
    }

    @Override
    public void setBarcodeType(BarcodeType type){
        this.barcodeType = type;
        resetSize();
    }
}
