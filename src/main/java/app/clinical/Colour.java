/*
 * Wraps one packed colour int and defines the app's named colours as shared constants. The
 * three-argument constructor packs an opaque RGB value through ColorUtil.rgb, and the
 * four-argument one adds alpha through ColorUtil.argb. The one-argument form takes an already
 * packed ARGB value, such as ColorUtil.GREEN, unchanged.
 */
package app.clinical;

public class Colour
{
	public static final Colour SLATE_BLUE = new Colour(40, 83, 122);
	public static final Colour PINK_RED = new Colour(204, 52, 91);
	public static final Colour MID_GREY = new Colour(133, 132, 132);
	public static final Colour SILVER = new Colour(192, 192, 192);
	public static final Colour WHITE = new Colour(255, 255, 255);
	public static final Colour BLACK = new Colour(0, 0, 0);
	/**
	 * With alpha 0 this is a fully transparent black, unlike the opaque BLACK above.
	 */
	public static final Colour CLEAR_BLACK = new Colour(0, 0, 0, 0);

	public static final Colour NHS_BLUE = new Colour(0, 94, 184);
	public static final Colour ALERT_RED = new Colour(176, 0, 34);
	public static final Colour OFF_WHITE = new Colour(245, 245, 245);
	public static final Colour LIGHT_GREY = new Colour(218, 218, 218);
	public static final Colour SHADE_BLACK = new Colour(0, 0, 0, 71);

	static
	{
		new Colour(34, 46, 84);
	}

	public static final Colour PALE_GREY = new Colour(224,224,224);
	public static final Colour ROSE = new Colour(204, 52, 91);
	public static final Colour NEAR_WHITE = new Colour(247, 247, 247);
	public static final Colour DEFAULT_TINT = new Colour(ColorUtil.GREEN);
	public static final Colour PALE_GREEN = new Colour(198,255,198);
	public static final Colour PALE_RED = new Colour(250,190,193);
	public static final Colour SOFT_BLACK = new Colour(0,0,0,210);
	private int value = 0;

	public Colour(int red, int green, int blue)
	{
		value = ColorUtil.rgb(red, green, blue);
	}

	public Colour(int argb)
	{
		value = argb;
	}

	public Colour(int red, int green, int blue, int alpha)
	{
		value = ColorUtil.argb(red, green, blue, alpha);
	}

	public int getValue()
	{
		return value;
	}
}
