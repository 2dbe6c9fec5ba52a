/*
 * HorizontalScrollView subclass adding only the two-argument constructor used when inflating from
 * XML.
 */
package px.mw.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PxHorizontalScrollView extends HorizontalScrollView {
   public PxHorizontalScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

}
