package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import app.clinical.SmartList;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.
 * <p>
 * Supports scaling and mirroring of the graphics relative to the camera's preview properties.  The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored in the case of the front-facing camera.
 * <p>
 * Associated {@link Graphic} items should use the following methods to convert to view coordinates
 * for the graphics that are drawn:
 * <ol>
 * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
 * the supplied value from the preview scale to the view scale.</li>
 * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the coordinate
 * from the preview's coordinate system to the view coordinate system.</li>
 * </ol>
 */
@SuppressWarnings("unused")
public class PxCameraGraphicOverlay<T extends PxCameraGraphicOverlay.Graphic> extends View {
	/**
	 * The lock guards the graphic set, the preview size and facing. The scale factors are also
	 * written under it in onDraw.
	 */
	private final Object lock = new Object();
	private int previewWidth;
	private float widthScaleFactor = 1.0f;
	private int previewHeight;
	private float heightScaleFactor = 1.0f;
	private int facing = 0;
	/**
	 * Being a set, adding the same graphic twice keeps one copy. Draw order is not defined.
	 */
	private Set<T> graphics = new HashSet<>();

	/**
	 * Base class for a custom graphics object to be rendered within the graphic overlay.  Subclass
	 * this and implement the {@link Graphic#draw(Canvas)} method to define the
	 * graphics element.  Add instances to the overlay using {@link PxCameraGraphicOverlay#addGraphic(Graphic)}.
	 */
	public abstract static class Graphic {
		private PxCameraGraphicOverlay overlay;

		public Graphic(PxCameraGraphicOverlay overlay) {
			this.overlay = overlay;
		}

		/**
		 * Draw the graphic on the supplied canvas.  Drawing should use the following methods to
		 * convert to view coordinates for the graphics that are drawn:
		 * <ol>
		 * <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
		 * the supplied value from the preview scale to the view scale.</li>
		 * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
		 * coordinate from the preview's coordinate system to the view coordinate system.</li>
		 * </ol>
		 *
		 * @param canvas drawing canvas
		 */
		public abstract void draw(Canvas canvas);

		/**
		 * Adjusts a horizontal value of the supplied value from the preview scale to the view scale.
		 */
		public float scaleX(float horizontal) {
			// Uses the factor computed on the last draw, which is 1.0 until a preview size is
			// known.
			return horizontal * overlay.widthScaleFactor;
		}

		/**
		 * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
		 */
		public float scaleY(float vertical) {
			return vertical * overlay.heightScaleFactor;
		}

		/**
		 * Adjusts the x coordinate from the preview's coordinate system to the view coordinate system.
		 */
		public float translateX(float x) {
			// With facing 1 the x axis is mirrored. For example, a view 1000 wide and a scaled x
			// of 200 gives 800.
			if (overlay.facing == 1) {
				return overlay.getWidth() - scaleX(x);
			} else {
				return scaleX(x);
			}
		}

		/**
		 * Adjusts the y coordinate from the preview's coordinate system to the view coordinate system.
		 */
		public float translateY(float y) {
			return scaleY(y);
		}

		public void invalidate() {
			// postInvalidate may be called from a non-UI thread, such as a detector callback.
			overlay.postInvalidate();
		}
	}

	public PxCameraGraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Removes all graphics from the overlay.
	 */
	public void clearGraphics() {
		synchronized (lock) {
			graphics.clear();
		}
		// Redraw is requested outside the lock, so drawing is not blocked while the set changes.
		postInvalidate();
	}

	/**
	 * Adds a graphic to the overlay.
	 */
	public void addGraphic(T graphic) {
		synchronized (lock) {
			graphics.add(graphic);
		}
		postInvalidate();
	}

	/**
	 * Gets a snapshot of all graphics in thread safe manner.
	 */
	public SmartList<T> getAllGraphics() {
		synchronized (lock) {
			// The copy is taken under the lock, so callers can iterate it without holding the
			// lock.
			return new SmartList<T>(graphics);
		}
	}

	/**
	 * Sets the camera attributes for size and facing direction, which informs how to transform image
	 * coordinates later.
	 */
	public void setPreviewInfo(int width, int height, int facing) {
		synchronized (lock) {
			previewWidth = width;
			previewHeight = height;
			this.facing = facing;
		}
		postInvalidate();
	}

	/**
	 * Draws the overlay with its associated graphic objects.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (lock) {
			// A zero preview size keeps the previous factors. For example, a 1080-wide canvas over
			// a 540-wide preview gives widthScaleFactor 2.0.
			if ((previewWidth != 0) && (previewHeight != 0)) {
				widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
				heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
			}

			// Graphics draw while the lock is held. Another thread adding or clearing waits until
			// drawing ends. A draw() that changes the set on this thread would break the
			// iteration.
			for (Graphic graphic : graphics) {
				graphic.draw(canvas);
			}
		}
	}
}
