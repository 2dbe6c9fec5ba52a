/*
 * Declares a barcode-drawing view item; callers set its data, its symbology (CODE128 or QR) and
 * one of two sizing modes.
 */
package app.clinical;

/**
 * Control that draws barcodes.
 */
public interface BarcodeControl extends ViewItem {
	public enum BarcodeType {
		CODE128,
		QR;
	}

	void setBarcodeData(String data);
	void setBarcodeType(BarcodeType barcodeType);

	void setFullWidthCropHeight(int height);
	void setHeightCentreHorizontally(int height);
}
