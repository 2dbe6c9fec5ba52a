/*
 * Maps an integer result type to a drawer entry: zero gives a profile panel, and any other value
 * is looked up in the action registry and wrapped as an activity group item, or yields null with a
 * logged warning when no action matches.
 */
package px.mw.android.pat.screen;

import app.clinical.ActionRegistry;
import app.clinical.ActivityGroupItem;
import app.clinical.KeyedItem;
import app.clinical.Logger;
import app.clinical.ProfilePanel;
import app.clinical.RecordAction;
import app.clinical.ResultCodeRegistry;

public final class DrawerItemFactory extends ResultCodeRegistry {
    @Override
    public KeyedItem getResultType(final int resultType) {
        if (resultType == 0) {
            return new ProfilePanel();
        } else {
            final RecordAction action = ActionRegistry.findByKey(resultType);
            if (action == null) {
                Logger.logWarning("Unknown type " + resultType);
                return null;
            } else {
                return new ActivityGroupItem(action);
            }
        }
    }
}
