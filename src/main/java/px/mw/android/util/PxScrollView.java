/*
 * NestedScrollView subclass that adds only the constructor used for XML inflation and no other
 * behaviour.
 */
package px.mw.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class PxScrollView extends NestedScrollView {
   public PxScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
}
