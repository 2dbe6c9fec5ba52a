/*
 * Contract a list adapter gives swipe helpers: item lookup plus move and swipe notifications.
 */
package px.mw.android.screen.widget;

public interface PxItemCallbacks<T> {

	T getItem(int itemPosition);
	void onItemSwiped(T item, int viewHolderPosition, int direction);
	void onItemMoved(T item, int fromPostion, int toPosition);


}
