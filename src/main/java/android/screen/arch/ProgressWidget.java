/*
 * A ProgressBar with the default style that serves as a placeholder view. Its enabled and
 * visibility queries and changes all go through ViewUtils, in the same way as the other widgets.
 */
package android.screen.arch;

import android.content.Context;
import android.widget.ProgressBar;

import app.clinical.PlaceholderView;

public final class ProgressWidget
  extends ProgressBar
  implements PlaceholderView
{
  //- Constructor --------------------------------------------------------------------------------

  /**
   * Standard constructor
   */
  public ProgressWidget(Context context)
  {
    super(context);
  }

  // --------------------------------------------------------------------------------------------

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
  public void setPxEnabled(boolean enable)
  {
    ViewUtils.setEnabledRecursive(this, enable);
  }

  @Override
  public void setVisible(boolean visible)
  {
    ViewUtils.applyVisibility(this, visible);
  }
}
