/*
 * Checked text view that swaps its text colour when checked. It uses the colour from
 * setCheckedTextColor when that is nonzero, and otherwise the colour it had at construction.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

@SuppressWarnings("unused")
public final class PxColouredCheckedTextView extends AppCompatCheckedTextView {

  /**
   * Zero means "no colour set", so a fully transparent colour (value 0) cannot be used.
   */
  private int checkedTextColor = 0;
  private int uncheckedTextColor = 0;

  public PxColouredCheckedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    uncheckedTextColor = getCurrentTextColor();
  }

  public int getCheckedTextColor() {
    return checkedTextColor;
  }

  @Override
  public void setChecked(boolean isChecked) {
    // A new checked colour does not repaint by itself; it takes effect on the next setChecked
    // call.
    if(isChecked && checkedTextColor != 0) setTextColor(checkedTextColor);
    else if(uncheckedTextColor != 0) setTextColor(uncheckedTextColor);
    super.setChecked(isChecked);
  }

  public void setCheckedTextColor(int c) {
    checkedTextColor = c;
  }
}
