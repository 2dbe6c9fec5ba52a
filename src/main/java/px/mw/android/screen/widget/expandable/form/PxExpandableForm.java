/*
 * Scrolling form built from a FormAdapter: setAdapter adds one view per adapter position to an
 * inflated container. fillAll, validateAll and resetAll then walk the same positions, applying the
 * data object to each FormItem. setAdapter has to run first, since the others read the adapter
 * field.
 */
package px.mw.android.screen.widget.expandable.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import px.mw.android.aihealth.patient.chnlive.production.R;

public final class PxExpandableForm<T> extends ScrollView {

  private FormAdapter<T> adapter = null;
  private LinearLayout container = null;

  public PxExpandableForm(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    container = (LinearLayout)inflater.inflate(R.layout.pxexpandableform, null, false);
    addView(container);
  }

  public void setAdapter(FormAdapter adapter) {
    this.adapter = adapter;
    int count = adapter.getCount();
    for (int index = 0; index < count; index++) {
      View view = adapter.getView(index, null, null);
      // Each view's id equals its position, 0 to count-1.
      view.setId(index);
      container.addView(view);
    }
    requestLayout();
  }

  public void fillAll(T data) {
    int count = adapter.getCount();
    FormItem<T> formItem;
    for (int i = 0; i < count; i++) {
      formItem = adapter.getItem(i);
      formItem.fill(data);
      // After filling, the item's display value is pushed back into the adapter at the same
      // position.
      adapter.setDisplayValue(i, formItem.getDisplayValue());
    }
  }

  public boolean validateAll(T data) {
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      boolean valid = adapter.getItem(i).validate(data);
      // Stops at the first invalid item, so later items are not validated; an empty adapter
      // returns true.
      if (!valid) return false;
    }
    return true;
  }

  public void resetAll(T data) {
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      FormItem<T> formItem = adapter.getItem(i);
      formItem.reset(data);
    }
  }

}
