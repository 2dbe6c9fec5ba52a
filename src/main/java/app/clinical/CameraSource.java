/*
 * Opens the camera facing the requested way, picks the supported preview size and frame-rate range
 * nearest the requested ones, and shows the preview on the given surface. The preview callback
 * only stores the newest frame under frameLock and wakes a dedicated thread, which builds a Frame
 * from it and calls the detector outside the lock. Options are set through Builder before start;
 * zoom does nothing until start has opened the camera. stop releases the camera and waits for the
 * frame thread to end, and release also releases the detector.
 */
package app.clinical;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows the device camera's preview on a surface and hands the latest preview frame to a detector
 * (the text recogniser), at most at the requested rate. Runs on the framework's camera.
 */
@SuppressWarnings("deprecation")
public class CameraSource
{
	private final Context context;
	private final Detector<?> detector;
	private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int requestedWidth = 1024;
	private int requestedHeight = 768;
	private float requestedFps = 30.0f;
	private String flashMode = null;
	private String focusMode = null;

	/**
	 * Guards camera, pendingFrame, running and frameThread; the preview callback and the frame
	 * thread wait and notify on it.
	 */
	private final Object frameLock = new Object();
	private Camera camera = null;
	private Size previewSize = null;
	private int rotation = Frame.ROTATION_0;
	private Thread frameThread = null;
	/**
	 * Holds one frame only: a frame arriving before the thread has taken the previous one replaces
	 * it, so frames are dropped rather than queued.
	 */
	private byte[] pendingFrame = null;
	private boolean running = false;

	private CameraSource(Context context, Detector<?> detector)
	{
		this.context = context;
		this.detector = detector;
	}

	public static class Builder
	{
		private final CameraSource source;

		public Builder(Context context, Detector<?> detector)
		{
			source = new CameraSource(context, detector);
		}

		/** Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
		public Builder setFacing(int facing)
		{
			source.facing = facing;
			return this;
		}

		public Builder setRequestedPreviewSize(int width, int height)
		{
			source.requestedWidth = width;
			source.requestedHeight = height;
			return this;
		}

		public Builder setRequestedFps(float fps)
		{
			source.requestedFps = fps;
			return this;
		}

		/** A Camera.Parameters flash mode, or null for the camera's own. */
		public Builder setFlashMode(String mode)
		{
			source.flashMode = mode;
			return this;
		}

		/** A Camera.Parameters focus mode, or null for the camera's own. */
		public Builder setFocusMode(String mode)
		{
			source.focusMode = mode;
			return this;
		}

		public CameraSource build()
		{
			return source;
		}
	}

	/**
	 * Opens the camera, shows its preview on the surface and starts handing frames to the detector.
	 */
	public CameraSource start(SurfaceHolder holder) throws IOException
	{
		synchronized (frameLock)
		{
			// A second start while the camera is open returns at once, so no second camera or
			// frame thread is made.
			if (camera != null)
				return this;
			camera = openCamera();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(new Camera.PreviewCallback()
			{
				@Override
				public void onPreviewFrame(byte[] data, Camera c)
				{
					synchronized (frameLock)
					{
						pendingFrame = data;
						frameLock.notifyAll();
					}
				}
			});
			camera.startPreview();
			running = true;
			frameThread = new Thread(this::runFrames, "CameraSource frames");
			frameThread.start();
		}
		return this;
	}

	public void stop()
	{
		Thread thread;
		synchronized (frameLock)
		{
			// Clearing running and notifying wakes a waiting frame thread so it returns; the
			// pending frame is dropped so it is not handed on.
			running = false;
			pendingFrame = null;
			frameLock.notifyAll();
			thread = frameThread;
			frameThread = null;
			if (camera != null)
			{
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}
		// The join is outside the lock because the frame thread must take frameLock to see running
		// is false; joining while holding it would never finish.
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	public void release()
	{
		stop();
		detector.release();
	}

	public Size getPreviewSize()
	{
		return previewSize;
	}

	public int getCameraFacing()
	{
		return facing;
	}

	/**
	 * Scales the camera's zoom by the factor (a pinch below 1 zooms out) and returns the new zoom
	 * level, or 0 when the camera is not open or cannot zoom.
	 */
	public int zoom(float scale)
	{
		synchronized (frameLock)
		{
			if (camera == null)
				return 0;
			Camera.Parameters parameters = camera.getParameters();
			if (!parameters.isZoomSupported())
				return 0;
			// The +1 and -1 let a pinch leave level 0: at level 0 with scale 2, round(1*2)-1 gives
			// 1, where 0*2 would stay 0. From level 4 with scale 1.5, round(5*1.5)-1 gives 7, then
			// clamped to 0..max zoom.
			int level = Math.round((parameters.getZoom() + 1) * scale) - 1;
			level = Math.max(0, Math.min(parameters.getMaxZoom(), level));
			parameters.setZoom(level);
			camera.setParameters(parameters);
			return level;
		}
	}

	private Camera openCamera() throws IOException
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		int id = -1;
		// Stops at the first camera with the requested facing; with none, the IOException below is
		// thrown.
		for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				id = i;
		}
		if (id < 0)
			throw new IOException("No camera faces " + facing);
		Camera opened = Camera.open(id);
		Camera.Parameters parameters = opened.getParameters();

		Camera.Size best = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			// Nearest by summed width and height difference; for a request of 1024x768, 1280x720
			// scores 304 and 960x720 scores 112, so 960x720 wins. On a tie the earlier size stays.
			if (best == null || sizeDistance(size) < sizeDistance(best))
				best = size;
		}
		if (best != null)
		{
			parameters.setPreviewSize(best.width, best.height);
			previewSize = new Size(best.width, best.height);
		}
		int[] bestRange = null;
		// Preview fps ranges are in thousandths of a frame per second, so 30 fps becomes 30000; a
		// range of 15000..30000 scores 15000 and 30000..30000 scores 0.
		int fps = (int) (requestedFps * 1000.0f);
		for (int[] range : parameters.getSupportedPreviewFpsRange())
		{
			if (bestRange == null || rangeDistance(range, fps) < rangeDistance(bestRange, fps))
				bestRange = range;
		}
		if (bestRange != null)
			parameters.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		parameters.setPreviewFormat(ImageFormat.NV21);
		if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode))
			parameters.setFocusMode(focusMode);
		if (flashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode))
			parameters.setFlashMode(flashMode);

		// The frames are turned as the screen is, so that the detector reads the text upright.
		int degrees = displayDegrees();
		// A back camera mounted at 90 with the screen turned 90 gives (90-90+360)%360 = 0; a front
		// camera at 270 with the screen at 90 gives (270+90)%360 = 0.
		int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
		// Quarter turns 0 to 3, the same steps the Frame.ROTATION constants count.
		rotation = angle / 90;
		// The front camera's preview is mirrored, so its display turn is the opposite of the
		// angle.
		opened.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);
		parameters.setRotation(angle);
		opened.setParameters(parameters);
		return opened;
	}

	private int sizeDistance(Camera.Size size)
	{
		return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
	}

	private static int rangeDistance(int[] range, int fps)
	{
		return Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
	}

	private int displayDegrees()
	{
		WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (windows.getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * Hands the newest frame to the detector, one at a time, no more often than the requested rate;
	 * frames that arrive while the detector works are skipped.
	 */
	private void runFrames()
	{
		// At 30 fps this is 33 ms, the fraction being truncated.
		long interval = (long) (1000.0f / requestedFps);
		// Starting at 0 lets the first frame through at once.
		long last = 0;
		int id = 0;
		while (true)
		{
			byte[] data;
			Size size;
			synchronized (frameLock)
			{
				// Waiting in a loop copes with spurious wakeups and leaves as soon as stop clears
				// running.
				while (running && pendingFrame == null)
				{
					try
					{
						frameLock.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				if (!running)
					return;
				data = pendingFrame;
				pendingFrame = null;
				size = previewSize;
			}
			long now = System.currentTimeMillis();
			// A frame arriving within the interval is dropped, not delayed, and the thread goes
			// back to waiting.
			if (size == null || now - last < interval)
				continue;
			last = now;
			Frame frame = new Frame.Builder()
					.setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21)
					.setId(id++)
					.setTimestampMillis(now)
					.setRotation(rotation)
					.build();
			try
			{
				// Catching the failure keeps one bad detection from ending the frame thread.
				detector.receiveFrame(frame);
			}
			catch (RuntimeException e)
			{
				Logger.logError(e);
			}
		}
	}
}
