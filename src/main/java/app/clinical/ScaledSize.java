/*
 * Holds a width and height plus the value ColorUtil.withAlpha gives for the colour and alpha, 0.4
 * by default; both constructors overwrite the -1 defaults set by the initializer.
 */
package app.clinical;

public class ScaledSize {

	private float width;
	private float height;
	private int scaleFactor;

	public ScaledSize(float w, float h, int color) {
		this(w, h, color, 0.4f);
	}

	public int getScaleFactor() {
		return scaleFactor;
	}

	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

	{
		width = -1.0f;
		height = -1.0f;
		scaleFactor = -1;
	}

	public ScaledSize(float w, float h, int color, float alpha) {
		this.width = w;
		this.height = h;
		int roundScale = ColorUtil.withAlpha(color, alpha);
		this.scaleFactor = roundScale;
	}
}
