/*
 * A data-connect component that can be given a PxBaseFragment, which is used to look for its
 * default source object.
 */
package px.mw.android.screen.widget;

import app.clinical.DataConnectComponent;
import px.mw.android.screen.PxBaseFragment;

public interface FragmentHost extends DataConnectComponent {
    void setPageFactory(PxBaseFragment pageFactory);
}
