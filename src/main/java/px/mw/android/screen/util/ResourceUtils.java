package px.mw.android.screen.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Looks up the app's resources by the names the core uses for images, icons and colours.
 */
public final class ResourceUtils {

	/** Marks a nine-patch region that is drawn from the bitmap, not filled with one colour. */
	private static final int NO_COLOR = 0x00000001;

	private ResourceUtils() {
	}

	/**
	 * Returns 0 when there is no drawable of that name.
	 */
	public static int getDrawableId(String name, Context context) {
		return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getDrawableResourceId(String name, Context context) {
		return getDrawableId(name, context);
	}

	public static int getIconResId(String iconKey, Context context) {
		return getDrawableId(iconKey, context);
	}

	/**
	 * A colour resource of that name, or else a colour string such as "#ff0000" or "red".
	 */
	public static int parseColour(String colourName, Context context) {
		int colourId = context.getResources().getIdentifier(colourName, "color", context.getPackageName());
		if (colourId != 0) {
			return ContextCompat.getColor(context, colourId);
		}
		return Color.parseColor(colourName);
	}

	/**
	 * Builds a stretchable background from the named image. The fractions give the centre patch,
	 * from left to right and top to bottom, that stretches; the strips and corners around it keep
	 * their size. An image that is not a bitmap is returned as it is.
	 */
	public static Drawable createBackgroundDrawable(Context context, String imageName, double left, double top, double right, double bottom) {
		int resourceId = getDrawableId(imageName, context);
		Resources resources = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
		if (bitmap == null) {
			// An image the resources do not hold gives no background, as an image view shows none.
			return resourceId == 0 ? null : ContextCompat.getDrawable(context, resourceId);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] chunk = buildNinePatchChunk((int) (left * width), (int) (right * width), (int) (top * height), (int) (bottom * height));
		return new NinePatchDrawable(resources, bitmap, chunk, new Rect(), imageName);
	}

	/**
	 * The serialised nine-patch chunk for one stretchable column and row and no padding.
	 */
	private static byte[] buildNinePatchChunk(int xStart, int xEnd, int yStart, int yEnd) {
		ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1); // was deserialised
		buffer.put((byte) 2); // x divs
		buffer.put((byte) 2); // y divs
		buffer.put((byte) 9); // colours
		buffer.putInt(0); // x divs offset, unused
		buffer.putInt(0); // y divs offset, unused
		buffer.putInt(0); // padding left
		buffer.putInt(0); // padding right
		buffer.putInt(0); // padding top
		buffer.putInt(0); // padding bottom
		buffer.putInt(0); // colours offset, unused
		buffer.putInt(xStart);
		buffer.putInt(xEnd);
		buffer.putInt(yStart);
		buffer.putInt(yEnd);
		for (int i = 0; i < 9; i++) {
			buffer.putInt(NO_COLOR);
		}
		return buffer.array();
	}
}
