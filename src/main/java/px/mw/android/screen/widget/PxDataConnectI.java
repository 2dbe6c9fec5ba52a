package px.mw.android.screen.widget;

import app.clinical.DataConnectComponent;

/**
 * A view bound to a source property that can also be cleared; ViewUtils.clearComponents clears
 * every one under a view.
 */
public interface PxDataConnectI extends DataConnectComponent {

    void clear();
}
