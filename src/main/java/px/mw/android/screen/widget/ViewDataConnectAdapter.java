/*
 * Binder for FragmentHost views: its default source is the nearest Marker found from the view's
 * ancestors or from the given fragment, and it always reports itself as dirty.
 */
package px.mw.android.screen.widget;

import android.view.View;

import app.clinical.ErrorField;
import app.clinical.Marker;
import app.clinical.SourcePropertyBinder;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.util.ViewUtils;

public class ViewDataConnectAdapter extends SourcePropertyBinder {
    private PxBaseFragment pageFactory = null;

    public ViewDataConnectAdapter(FragmentHost dataConnect) {
        super(dataConnect);
    }

    public boolean isDirty() {
        return true;
    }

    public void setPageFactory(PxBaseFragment pageFactory) {
        this.pageFactory = pageFactory;
    }

    protected Marker createDefaultSource() {
        // The bound component must be a View; the fragment set through setPageFactory is passed to
        // the search.
        return ViewUtils.findAncestorOrFragment((View)this.getDataConnect(), Marker.class, false, this.pageFactory);
    }

    /**
     * An error on a field that is a View is cleared only while that view is attached to a window;
     * other fields use the parent's rule.
     */
    protected boolean shouldClearError(ErrorField field) {
        return field instanceof View ? ((View)field).isAttachedToWindow() : super.shouldClearError(field);
    }
}
