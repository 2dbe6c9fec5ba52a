/*
 * A view that can be cleared and filled with a list of score grids.
 */
package app.clinical;

public interface ItemListView extends ViewItem {

	void clear();
	
	void loadItems(SmartList<ScoreGrid> items);

}
