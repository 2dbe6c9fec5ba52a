/*
 * A circular icon whose measured size is pinned to values set through setIconSize, whatever space
 * the parent offers. onMeasure swaps both incoming measure specs for EXACTLY specs built from the
 * stored width and height, so setIconSize has to run before the view is measured for the size to
 * apply. Requests to reset, crop to full width or centre horizontally only log a warning and leave
 * the view unchanged.
 */
package android.screen.arch;

import android.content.Context;
import android.view.ViewGroup;

import px.mw.android.screen.widget.PxCircleImageView;

import app.clinical.Colour;
import app.clinical.IconWidget;
import app.clinical.Logger;
import app.clinical.Spacing;

public class CircleImage
  extends PxCircleImageView
  implements IconWidget
{
  // ------------------------------------------------------------------------------------------

  // If the image is to be hard-coded to a size regardless of the parent view size, these
  // attributes are set
  private int forcedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
  private int forcedHeight = ViewGroup.LayoutParams.MATCH_PARENT;

  //-----------------------------------------------------------------------------------------------
  // Constructor

  /**
   * Creates a circular image. Its size is set with setIconSize().
   */
  public CircleImage(Context context)
  {
    super(context);
  }

  // ------------------------------------------------------------------------------------------

  @Override
  public void reset()
  {
    Logger.logWarning("Shouldn't be creating circle images with parent width");
  }

  @Override
  public void setIconSize(int width, int height)
  {
    // Both sizes are stored in pixels so onMeasure can use them directly. Nothing here asks for a
    // new layout, so a change applies at the next measure pass.
    forcedWidth = ViewUtils.dpToPx(width);
    forcedHeight = ViewUtils.dpToPx(height);
  }

  // ------------------------------------------------------------------------------------------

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
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // EXACTLY means the parent's own specs and modes are discarded entirely.
    int widthSpec = MeasureSpec.makeMeasureSpec(forcedWidth,MeasureSpec.EXACTLY);
    int heightSpec = MeasureSpec.makeMeasureSpec(forcedHeight,MeasureSpec.EXACTLY);

    // The superclass still does its own drawing setup, but only ever sees the forced size.
    super.onMeasure(widthSpec,heightSpec);
  }

  @Override
  public void setBackgroundColour(Colour value)
  {
    setBackgroundColor(value.getValue());
  }

  @Override
  public void setFullWidthCropHeight(int desiredHeight)
  {
    Logger.logWarning("Shouldn't be creating circle images with parent width");
  }

  @Override
  public void setHeightCentreHorizontally(int anchorBack)
  {
    Logger.logWarning("Shouldn't be creating circle images to be centred.");
  }

  @Override
  public void setImagePadding(Spacing padding)
  {
    // One Spacing value gives the same padding on all four sides, which keeps the image centred
    // within the circle.
    int pixels = ViewUtils.dimensionToPx(padding);

    setPadding(pixels,pixels,pixels,pixels);
  }

  @Override
  public void setPxEnabled(boolean enable)
  {
    ViewUtils.setEnabledRecursive(this, enable);
  }

  @Override
  public void setVisible(boolean visible)
  {
    ViewUtils.applyVisibility(this,visible);
  }
}
