package android.screen.arch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.clinical.Colour;
import app.clinical.IconWidget;
import app.clinical.Spacing;

import px.mw.android.screen.widget.PxImageView;

/**
 * An image view whose width and height can be requested in dp, or set to MATCH_PARENT / WRAP_CONTENT.
 */
public class PxScaledImageView extends PxImageView implements IconWidget
{
	/** In physical pixels. */
	private int requestedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	/**
	 * Holds pixels or a LayoutParams constant (-1 or -2). Both sizes start as MATCH_PARENT.
	 */
	private int requestedHeight = ViewGroup.LayoutParams.MATCH_PARENT;

	public PxScaledImageView(final Context context)
	{
		super(context);
		// The image is drawn inside the padding, so setImagePadding insets it rather than letting
		// it overlap.
		setCropToPadding(true); // crop the image to the padding
	}

	//
	// Sizing code
	//

	/**
	 * Returns a {@link android.view.View.MeasureSpec} version of the supplied value. If not exact-pixels, use the supplied default MeasureSpec
	 * value - this happens if we're set to MATCH_PARENT or WRAP_CONTENT.
	 */
	public static int makeMeasureSpecFor(final int pxSize, final int defaultMeasureSpec)
	{
		// Any other value, including 0, becomes an exact size.
		if (pxSize == -1 || pxSize == -2) // MATCH_PARENT / WRAP_CONTENT
			return defaultMeasureSpec;

		return View.MeasureSpec.makeMeasureSpec(pxSize, View.MeasureSpec.EXACTLY);
	}

	/** From IconWidget: full width, wrap-content height. */
	@Override
	public void reset()
	{
		requestedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		requestedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Lets the wrap-content height follow the image's aspect ratio.
		setAdjustViewBounds(true);
	}

	@Override
	public void setIconSize(final int width, final int height)
	{
		// Input is in dp, and -1 stays MATCH_PARENT. For example, 48 dp at density 2.0 is 96 px.
		this.requestedWidth = ViewUtils.dpToPx(width);
		this.requestedHeight = ViewUtils.dpToPx(height);
	}

	@Override
	public boolean getPxEnabled()
	{
		return ViewUtils.isViewEnabled(this);
	}

	@Override
	public boolean getVisible()
	{
		return ViewUtils.isVisible(this);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// The requested sizes replace the parent's specs here, at measure time, which is the only
		// place they are read.
		super.onMeasure(makeMeasureSpecFor(requestedWidth, widthMeasureSpec), makeMeasureSpecFor(requestedHeight, heightMeasureSpec));
	}

	/** From IconWidget. */
	@Override
	public void setBackgroundColour(final Colour _colour)
	{
		setBackgroundColor(_colour.getValue());
	}

	@Override
	public void setFullWidthCropHeight(final int heightDp)
	{
		requestedWidth = ViewGroup.LayoutParams.MATCH_PARENT; // fill width; crop vertically
		requestedHeight = ViewUtils.dpToPx(heightDp);
		// The image fills the width and overflow is cut top and bottom.
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	public void setHeightCentreHorizontally(final int heightDp)
	{
		requestedWidth = ViewGroup.LayoutParams.WRAP_CONTENT; // pad laterally as needed
		requestedHeight = ViewUtils.dpToPx(heightDp);
		// The width wraps the scaled image, which keeps its aspect ratio and is centred.
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	public void setImagePadding(final Spacing spacing)
	{
		final int pxPadding = ViewUtils.dimensionToPx(spacing);

		setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
	}

	@Override
	public void setPxEnabled(final boolean isEnabled)
	{
		// Also enables or disables every child view.
		ViewUtils.setEnabledRecursive(this, isEnabled);
	}

	@Override
	public void setVisible(final boolean isVisible)
	{
		ViewUtils.applyVisibility(this, isVisible);
	}

}
