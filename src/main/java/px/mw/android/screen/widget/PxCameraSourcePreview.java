/*
 * Lays a camera preview surface and any overlay child on top of each other. Every child gets the
 * full width and the height that the preview's aspect ratio gives. The camera starts only when a
 * start request and a live surface meet. start records the source and overlay and sets a pending
 * flag; the surface callback and each layout pass then retry startIfReady. That starts the camera
 * on the holder, gives the overlay the size for the current orientation and clears the flag.
 * release drops the source, so a later start must pass one again.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import app.clinical.CameraSource;

import java.io.IOException;

import app.clinical.Logger;

/**
 * Shows a camera source's preview on a surface, with an overlay (a child in the layout) on top.
 * The camera starts once both start has been called and the surface exists.
 */
public class PxCameraSourcePreview extends ViewGroup {

	private final SurfaceView surfaceView;
	/**
	 * Set by start and cleared only after a start succeeds, so the surface callback and later
	 * layouts do not start the camera a second time.
	 */
	private boolean startRequested = false;
	/**
	 * Follows the surface's lifetime through the holder callback; cameraSource.start needs a
	 * holder whose surface exists.
	 */
	private boolean surfaceAvailable = false;
	private CameraSource cameraSource = null;
	private PxCameraGraphicOverlay overlay = null;

	public PxCameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		// The surface may be created before or after start is called, so both paths call
		// startIfReady and the second of them starts the camera.
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				surfaceAvailable = true;
				try {
					startIfReady();
				} catch (IOException e) {
					Logger.logError(e);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Clearing the flag keeps a later request from starting on a destroyed surface;
				// the camera itself is not stopped here.
				surfaceAvailable = false;
			}
		});
		addView(surfaceView);
	}

	/**
	 * cameraSource must be non-null, since startIfReady calls start on it at once when the surface
	 * already exists. An IOException reaches the caller here, while retries from the callback or
	 * layout are only logged.
	 */
	public void start(CameraSource cameraSource, PxCameraGraphicOverlay overlay) throws IOException {
		this.overlay = overlay;
		this.cameraSource = cameraSource;
		startRequested = true;
		startIfReady();
	}

	public void stop() {
		if (cameraSource != null) {
			cameraSource.stop();
		}
	}

	/**
	 * With the source gone, onLayout falls back to its default size and stop does nothing until
	 * start is called again.
	 */
	public void release() {
		if (cameraSource != null) {
			cameraSource.release();
			cameraSource = null;
		}
	}

	@SuppressWarnings("MissingPermission")
	private void startIfReady() throws IOException {
		if (startRequested && surfaceAvailable) {
			// If this throws, startRequested stays true, so the next surface creation or layout
			// tries again.
			cameraSource.start(surfaceView.getHolder());
			if (overlay != null) {
				// The overlay maps image coordinates with the preview size, which is swapped in
				// portrait.
				Size size = cameraSource.getPreviewSize();
				// Example: a 640x480 preview gives min 480 and max 640, so the overlay gets 480 by
				// 640 in portrait and 640 by 480 in landscape.
				int min = Math.min(size.getWidth(), size.getHeight());
				int max = Math.max(size.getWidth(), size.getHeight());
				if (isPortrait()) {
					overlay.setPreviewInfo(min, max, cameraSource.getCameraFacing());
				} else {
					overlay.setPreviewInfo(max, min, cameraSource.getCameraFacing());
				}
				overlay.clearGraphics();
			}
			startRequested = false;
		}
	}

	private boolean isPortrait() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Every child fills the width, with the height that keeps the preview's aspect ratio.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Used while there is no source or no size yet, giving a 4:3 shape.
		int previewWidth = 320;
		int previewHeight = 240;
		if (cameraSource != null && cameraSource.getPreviewSize() != null) {
			previewWidth = cameraSource.getPreviewSize().getWidth();
			previewHeight = cameraSource.getPreviewSize().getHeight();
		}
		if (isPortrait()) {
			int swap = previewWidth;
			previewWidth = previewHeight;
			previewHeight = swap;
		}

		int layoutWidth = right - left;
		// Example: a 1080-wide layout with a 640x480 preview in portrait, swapped to 480x640,
		// gives 1080 / 480 * 640 = 1440 high. All children sit at the top left, so they can be
		// taller or shorter than the view.
		int childHeight = (int) (((float) layoutWidth / (float) previewWidth) * previewHeight);
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			child.layout(0, 0, layoutWidth, childHeight);
		}

		// Layout is where the width and preview size are known, so an earlier start request is
		// tried again here.
		try {
			startIfReady();
		} catch (IOException e) {
			Logger.logError(e);
		}
	}
}
