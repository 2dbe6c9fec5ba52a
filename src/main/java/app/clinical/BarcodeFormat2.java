/*
 * Lists the barcode symbologies that the app can distinguish.
 */
package app.clinical;

/**
 * Barcode formats.
 */
public enum BarcodeFormat2 {
	LINEAR,
	QR,
	DATAMATRIX,
	PDF417
}
