/*
 * ArrayAdapter that inflates each item from one layout id and leaves filling it in to the
 * subclass's bindView. Recycled views are passed back into bindView, so bindView has to set every
 * field it uses.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import px.mw.android.screen.util.ViewUtils;

public abstract class LayoutArrayAdapter<T> extends ArrayAdapter<T> {
    private int layoutId = -1;

    public LayoutArrayAdapter(Context context, List<T> objects, int layoutId) {
        // getView is overridden, so items are inflated from layoutId and the parent's -1 resource
        // plays no part here.
        super(context, -1, objects);
        this.layoutId = layoutId;
    }

    public abstract void bindView(View view, int position);

    /**
     * Subclasses can override this to use a different layout for some positions.
     */
    public int getItemLayoutId(int position) {
        return layoutId;
    }

    public void bindText(View view, int id, CharSequence text) {
        ViewUtils.setTextById(view, id, text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : ViewUtils.inflateView(getItemLayoutId(position), parent);
        bindView(view, position);
        return view;
    }
}
