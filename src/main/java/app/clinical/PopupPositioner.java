package app.clinical;

/**
 * Places a chart's value popup next to the selected point so that it stays inside the chart.
 */
public final class PopupPositioner {

	private PopupPositioner() {
	}

	/**
	 * Returns the offset from the point to the popup's top-left corner. The popup sits centred
	 * above the point. Near the left or right edge it is moved inwards, and when there is no room
	 * above the point it is shown below it.
	 */
	public static Pair<Float, Float> computeOffset(float x, float y, float popupWidth, float popupHeight, float chartWidth) {
		float offsetX = -popupWidth / 2;
		if (x + offsetX < 0) {
			offsetX = -x;
		} else if (x + offsetX + popupWidth > chartWidth) {
			offsetX = chartWidth - x - popupWidth;
		}
		float offsetY = -popupHeight;
		if (y + offsetY < 0) {
			offsetY = 0;
		}
		return Pair.ofFloats(offsetX, offsetY);
	}
}
