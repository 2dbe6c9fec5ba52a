/*
 * Contract for screens that host a navigation drawer: they supply the drawer's view ids and its
 * grouped, expandable list items.
 */
package px.mw.android.screen;

import androidx.annotation.IdRes;

import app.clinical.ListItem;
import app.clinical.SmartList;
import px.mw.android.screen.widget.ExpandableGroup;

public interface DrawerHost {

	@IdRes int getDrawerContentResourceId();
	public @IdRes int getDrawerResourceId();
	public SmartList<ExpandableGroup<ListItem>> getDrawerItems();

}
