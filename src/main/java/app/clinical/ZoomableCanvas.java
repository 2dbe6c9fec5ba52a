package app.clinical;

/**
 * A canvas drawn by a CanvasPainter, with optional tap and zoom callbacks.
 */
public interface ZoomableCanvas extends ViewItem {
	interface TapListener {
		/**
		 * x and y are the tap position on the canvas.
		 */
		public void onTap(float x, float y);
	}

	interface ZoomListener {
		/**
		 * Called when the canvas is zoomed.
		 *
		 * @param scaleFactor the scale factor.
		 * @param focusX      the x focus.
		 * @param focusY      the y focus.
		 */
		public void onZoom(float scaleFactor, float focusX, float focusY);
	}

	/**
	 * Renders the canvas again.
	 */
	public void redraw();

	/**
	 * Specifies the painter that draws the canvas.
	 *
	 * @param painter The painter to set.
	 */
	void setCanvasPainter(CanvasPainter painter);

	/**
	 * Replaces any previously set tap listener.
	 */
	public void setTapListener(TapListener tapListener);

	/**
	 * Specifies the listener for zooming.
	 */
	public void setZoomListener(ZoomListener zoomListener);

}
