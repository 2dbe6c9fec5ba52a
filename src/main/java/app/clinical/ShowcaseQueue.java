package app.clinical;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A data structure for holding pending showcase hints, which are shown one at
 * a time.
 */
public abstract class ShowcaseQueue {
	/**
	 * Shared by all screens; the head of the queue is the hint currently on screen.
	 */
	private static LinkedList<Overlay> queue = new LinkedList<>();

	/**
	 * Gets the set of showcase items that have been dismissed.
	 */
	private static ExtendedHashSet<String> getDismissedKeys() {
		// Dismissed keys are stored as one ';'-joined string in info record 10, so a key
		// containing ';' would be split into two.
		MiscellaneousRecord mr = AppState.findOrCreateInfo(10L);
		String str = mr.getString();
		ExtendedHashSet<String> parts = StringUtils.splitToSet(str, ";");
		return parts;
	}

	/**
	 * Gets the introductions that should display on the specified list.
	 */
	public static SmartList<ShowcaseHint> getItemsFor(ListView2 lv) {
		Screen screen = lv.getListAdapter().getScreen();
		SmartList<ShowcaseHint> results = new SmartList<>();
		ArrayList<ShowcaseHint> all = screen.getShowcaseItemIntentions();
		for (int i = 0; i < all.size(); i++) {
			ShowcaseHint show = all.get(i);
			Object target = show.getTarget();
			if (lv.equals(target)) {
				results.add(show);
			}
		}
		return results;
	}

	/**
	 * Finds and removes a showcase item by name. This will automatically hide the
	 * info box if we were currently showing it.
	 */
	public static void removeByKey(String key) {
		// Walks backwards so removals keep indices valid. Only the head is hidden, because only it
		// is showing; the next hint is then shown in its place.
		for (int i = queue.size() - 1; i >= 0; i--) {
			Overlay current = queue.get(i);
			String name = current.getKey();
			if (key.equals(name)) {
				queue.remove(i);
				if (i == 0) {
					current.hide();
					showNext();
				}
			}
		}
	}

	/**
	 * Marks that this showcase hint has been dismissed.
	 *
	 * @param current
	 *                The showcase hint to mark as completed.
	 */
	private static void markDismissed(Overlay current) {
		String key = current.getKey();
		ExtendedHashSet<String> keys = getDismissedKeys();
		keys.add(key);
		String val = SmartList.join(keys, ";");
		MiscellaneousRecord mr = AppState.findOrCreateInfo(10L);
		mr.setString(val);
		AppState.saveInfo(mr);
	}

	private static boolean isPending(String tag) {
		ExtendedHashSet<String> dismissedKeys = getDismissedKeys();
		return !dismissedKeys.contains(tag);
	}

	/**
	 * Whether the specified showcase hint has not been dismissed yet.
	 */
	public static boolean isPendingItem(ShowcaseHint hint) {
		// Checks the title, while the queue records keys. Title and key must be equal for a
		// dismissal to count here.
		String title = hint.getTitle();
		return isPending(title);
	}

	/**
	 * Shows the hint at once only if the queue was empty. Otherwise it waits for completeFirst or
	 * skipFirst.
	 */
	public static void enqueue(Overlay hint) {
		queue.add(hint);
		if (queue.size() == 1) {
			showNext();
		}
	}

	/**
	 * Dismissed hints are dropped without being shown, repeating until a pending hint is found or
	 * the queue is empty.
	 */
	private static void showNext() {
		if (CollectionUtils.isNullOrEmpty(queue)) {
			return;
		}
		Overlay showcase = queue.getFirst();
		String tag = showcase.getKey();
		boolean r = isPending(tag);
		if (r) {
			showcase.show();
		} else {
			skipFirst();
		}
	}

	/**
	 * Removes the heading item from the queue, marking it as completed, and tidying
	 * up the current view.
	 */
	public static void completeFirst() {
		// removeFirst throws NoSuchElementException on an empty queue.
		Overlay first = queue.removeFirst();
		first.cleanup();
		markDismissed(first);
		showNext();
	}

	/**
	 * Skips the first item in the queue, but does not mark it as seen.
	 */
	public static void skipFirst() {
		queue.removeFirst();
		showNext();
	}
}
