/*
 * Holds a list's items and tells an attached ListView2 about changes, with an optional
 * infinite-scroll loader. When maybeLoadMore sees a row near the end, loadMore starts at most one
 * load at a time, may show a placeholder row, and runs LoadMoreTask. LoadMoreTask asks
 * getNextRowsForInfiniteScroll for rows and passes them to LoadMoreResultTask, which appends them
 * or marks the end. While pendingCount is positive, getItemAt and getItemCount expose the shared
 * placeholder sentinel at index items.size(). Subclasses supply layouts, binding and ghost text,
 * and may override hooks that by default do nothing or log a warning.
 */
package app.clinical;

import com.google.j2objc.annotations.Weak;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ListAdapter<L extends ViewItem, T> {

	/**
	 * getItemAt returns this sentinel for the loading row. isPlaceholder compares against it, and
	 * Object.equals on it is identity.
	 */
	private static final Object loadingPlaceholder = new Object();

	private SmartList<L> layouts = new SmartList<L>();

	@Weak
	private ListView2<T> listView = null;
	@Weak
	private Screen screen = null;

	private SmartList<T> items = null;

	/**
	 * Counts loads that asked for a loading row and have not yet finished. Only the 0-to-1 and
	 * 1-to-0 transitions insert or remove that row, so overlapping loads share a single
	 * placeholder.
	 */
	private AtomicInteger pendingCount = new AtomicInteger(0);

	/**
	 * These flags are package-visible so LoadMoreResultTask can change them. loadingInProgress
	 * lets loadMore start one load at a time, and finishedInfiniteScroll stops every further load
	 * once a result is null or empty.
	 */
	AtomicBoolean loadingInProgress = new AtomicBoolean(false);
	AtomicBoolean finishedInfiniteScroll = new AtomicBoolean(false);

	private void notifyLoadingStarted() {
		ThreadUtils.executeInBackground(new Runnable() {
			@Override
			public void run() {
				if (pendingCount.getAndIncrement() == 0) {
					// items.size() is the index just past the last real item, which is where
					// getItemAt serves the placeholder.
					notifyItemInserted(items.size());
				}
			}
		});
	}

	final void notifyLoadingFinished() {
		ThreadUtils.postToUiThread(new Runnable() {
			@Override
			public void run() {
				if (pendingCount.decrementAndGet() == 0) {
					notifyItemRemoved(items.size());
				}
			}
		});
	}

	public static boolean isPlaceholder(Object obj) {
		return loadingPlaceholder.equals(obj);
	}

	public ListAdapter(Screen screen) {
		this(screen, new SmartList<T>());
	}

	public final void notifyItemInserted(int index) {
		notifyRangeInserted(index, 1);
	}

	public final void notifyItemChanged(int index) {
		notifyRangeChanged(index, 1);
	}

	public final void notifyItemRemoved(int index) {
		notifyRangeRemoved(index, 1);
	}

	public boolean getEnableInfiniteScrolling() {
		return false;
	}

	public final void notifyRangeInserted(int positionStart, int itemCount) {
		if (listView != null)
			listView.changeItems(positionStart, itemCount);
	}

	public final void notifyRangeChanged(int positionStart, int itemCount) {
		if (listView != null)
			listView.moveItem(positionStart, itemCount);
	}

	public final void notifyRangeRemoved(int positionStart, int itemCount) {
		if (listView != null)
			listView.onItemsInserted(positionStart, itemCount);
	}

	protected int getItemViewType(T item) {
		return 0;
	}

	public String getItemText(T item) {
		return null;
	}

	public void onItemSwiped(T item, int swipeDirection) {
		Logger.logWarning("Item [" + item + "] in position [" + swipeDirection + "] swiped, but I haven't handled it");
	}

	public final boolean getHasUniformInterItemPadding() {
		// Requires setList to have been called first, because listView is dereferenced without a
		// null check.
		return listView.getHasUniformInterItemPadding();
	}

	public abstract L createLayout(Screen screen, int typeId);

	/**
	 * Binds the given item to the given layout
	 *
	 * @param layout
	 * @param item
	 */
	public abstract void bindItem(L layout, T item);

	public void onPrimaryAction(T item) {
		Logger.logWarning("Unexpected primary action for item " + item);
	}

	public abstract String getGhostText();

	public int[] getItemTypes() {
		return new int[]{0};
	}

	public final T removeItemAt(int index) {
		T item = items.remove(index);
		notifyItemRemoved(index);
		return item;
	}

	public final void removeRange(int index, int count) {
		// Each removal shifts later items down, so removing at the same index count times takes a
		// contiguous block. For example, index 2 with count 3 removes the original positions 2, 3
		// and 4.
		for (int i = 0; i < count; i++) {
			items.remove(index);
		}
		notifyRangeRemoved(index, count);
	}

	public void resetLoadingFlags() {
		this.finishedInfiniteScroll = new AtomicBoolean(false);
		this.loadingInProgress = new AtomicBoolean(false);
	}

	public void onViewRecycled(int index) {
	}

	public boolean getSwipeable() {
		return false;
	}

	public void onUnexpectedAction(String actionCode, T payload) {
		Logger.logWarning("Unexpected action: " + actionCode);
	}

	public final void setItemAt(int index, T item) {
		items.set(index, item);
		notifyItemChanged(index);
	}

	public void setItems(SmartList<T> items) {
		// The list is kept by reference, and the view gets a full refresh rather than a range
		// notification.
		this.items = items;
		notifyListChanged();
	}

	public final void addItemAt(int index, T item) {
		items.add(index, item);
		notifyItemInserted(index);
	}

	public final void addItemsAt(int startIndex, SmartList<T> rows) {
		// The rows are reported as one inserted range of rows.size() entries. addAllItems passes
		// the current size, so its rows are appended.
		items.addAll(startIndex, rows);
		notifyRangeInserted(startIndex, rows.size());
	}

	public final void addAllItems(SmartList<T> rows) {
		addItemsAt(this.items.size(), rows);
	}

	public void addLayout(L layout) {
		layouts.add(layout);
	}

	public final boolean getFinishedInfiniteScroll() {
		return finishedInfiniteScroll.get();
	}

	public SmartList<T> getNextRowsForInfiniteScroll() {
		return null;
	}

	public SmartList<L> getLayouts() {
		return layouts;
	}

	public Screen getScreen() {
		return screen;
	}

	public ListView2.CardPosition getSwipeAction(int index) {
		return null;
	}

	public final T getItemAt(int index) {
		// At index items.size(), while a load is pending, this returns the sentinel cast to T.
		// Callers must check isPlaceholder before using the result as an item.
		if (pendingCount.get() > 0 && index == items.size())
			return (T) loadingPlaceholder;

		return items.get(index);
	}

	public final int getItemCount() {
		if (pendingCount.get() > 0)
			return items.size() + 1;

		return items.size();
	}

	public final int getItemType(T item) {
		// 1000 marks the loading row, so a subclass view type of 1000 could not be told apart from
		// it.
		if (isPlaceholder(item))
			return 1000;
		return getItemViewType(item);

	}

	public final SmartList<T> getItems() {
		return this.items;
	}

	protected SmartList<String> getItemTags(Object item) {
		return null;
	}

	public final void setList(ListView2<T> listView) {
		this.listView = listView;
	}

	public void setScreen(Screen s) {
		this.screen = s;
	}

	public final void handleAction(T item, Object callback) {
		String text = getItemText(item);
		// Items with non-empty text are logged as pressed and handed to onPrimaryAction. Other
		// items fall through to dispatchAction, which acts only when getActionSource yields a
		// non-empty queue.
		if (!StringUtils.isEmpty(text)) {
			InteractionLogger.logListItemPressed(items.indexOf(item), item, text);
			onPrimaryAction(item);
		} else {
			dispatchAction(item, callback);
		}
	}

	public final void dispatchAction(T item, Object callback) {
		CommandQueue2 actionSource = getActionSource(item);
		if (!CommandQueue2.isEmpty(actionSource)) {
			InteractionLogger.logListItemLongPressed(items.indexOf(item), item);
			actionSource.dispatch(callback);
		}
	}

	public final void drainLoads() {
		// Blocks until loading is done, so it must run off the UI thread. The loop ends only after
		// some load returns a null or empty result and sets finishedInfiniteScroll.
		ThreadUtils.assertBackgroundThread();

		while (true) {
			if (finishedInfiniteScroll.get())
				break;
			loadMore(false);
		}
	}

	public final void loadMore(boolean notify) {
		if (finishedInfiniteScroll.get())
			return;

		// getAndSet makes the check-and-claim a single step, so concurrent callers cannot both
		// start a load. The flag is cleared again at the end of LoadMoreResultTask.
		if (loadingInProgress.getAndSet(true) == false) {
			if (notify)
				notifyLoadingStarted();

			ThreadUtils.runOnUiThread(new LoadMoreTask(this, notify));
		}
	}

	public final void maybeLoadMore(int index) {
		if (this.getEnableInfiniteScrolling()) {
			if (getFinishedInfiniteScroll() == false) {
				int infiniteScrollExtraRows = 10;
				// Triggers within the last eleven rows. For example, with getItemCount() at 50,
				// any index of 39 or more (50 - 1 - 10) starts a background load that shows the
				// loading row.
				if (index >= (getItemCount() - 1 - infiniteScrollExtraRows)) {
					ThreadUtils.executeInBackground(new Runnable() {
						@Override
						public void run() {
							loadMore(true);
						}
					});
				}
			}
		}
	}

	public final void notifyListChanged() {
		if (listView != null)
			listView.refresh();
	}

	public PropertyNotifier<? extends T> getActionSource(T item) {
		return null;
	}

	public boolean isDraggable() {
		return false;
	}

	/**
	 * The one-argument constructor passes a new empty SmartList here.
	 */
	public ListAdapter(Screen screen, SmartList<T> items) {
		this.screen = screen;
		this.items = items;
	}
}
