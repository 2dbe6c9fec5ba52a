/*
 * Collects actions for a later batch and hands them, with a caller's key, to one handler shared by
 * every queue. Items enter through add, which drops actions that report themselves unavailable.
 * The enqueue methods first wrap a Runnable, or a ButtonPressHandler and action key, in a private
 * RecordAction. setHandler must be called before dispatch, which passes the item list itself, not
 * a copy.
 */
package app.clinical;

public class CommandQueue2 {

	private SmartList<RecordAction> items = new SmartList<RecordAction>();
	/**
	 * Static, so one callback serves all queues; dispatch calls it without a null check.
	 */
	private static ResultCallback2 handler = null;

	private static class ActionRunner implements Runnable {

		private ButtonPressHandler handler = null;
		private String text = null;

		public ActionRunner(ButtonPressHandler handler, String actionKey) {
			this.handler = handler;
			this.text = actionKey;
		}

		@Override
		public void run() {
			handler.onButtonPressed(text);
		}
	}

	private static class QueuedAction extends RecordAction {

		private String name = null, subtitle = null;
		private Runnable action = null;
		private Object[] args = null;

		public QueuedAction(String name, String subtitle, Runnable action,
						Object... args) {
			this.name = name;
			this.subtitle = subtitle;
			this.action = action;
			this.args = args;
		}

		@Override
		public String getIdentifier() {
			return subtitle;
		}

		@Override
		public String getName() {
			// Name and args are stored raw and formatted on each call, translated here and
			// untranslated in getUntranslatedName.
			return Localizer.translateFormat(name, args);
		}

		@Override
		protected void performActionImpl() {
			action.run();
		}

		@Override
		public int getActionType() {
			return -1;
		}

		@Override
		public String getUntranslatedName() {
			return MessageFormatter.format(name, args);
		}
	}

	public static boolean isEmpty(CommandQueue2 queue) {
		return queue == null || SmartList.isEmpty(queue.items);
	}

	public static void setHandler(ResultCallback2 value) {
		handler = value;
	}

	/**
	 * Copies src into a fresh queue so unavailable actions are filtered out, then dispatches
	 * whether or not any remain.
	 */
	public static void dispatchAll(SmartList<RecordAction> src, Object tag) {
		CommandQueue2 queue = new CommandQueue2();
		for (int n = 0; n < src.size(); n++)
			queue.add(src.get(n));
		queue.dispatch(tag);
	}

	public CommandQueue2() {
	}

	/**
	 * Add an additional item
	 * 
	 * @param action
	 */
	public void add(RecordAction action) {
		if (!action.isAvailable())
			return;
		items.add(action);
	}

	/**
	 * Places the action on the queue.
	 * 
	 * @param name
	 * @param action
	 */
	public void enqueue(String name, Runnable action, Object... params) {
		enqueueDetailed(name, null, action, params);
	}

	public void enqueueDetailed(String name, String subtitle, Runnable action,
					Object... params) {
		add(new QueuedAction(name, subtitle, action, params));
	}

	public void enqueueFor(ButtonPressHandler name, String text) {
		enqueueWithSummary(name, text, null);
	}

	/**
	 * Queue a handler action, with an optional subtitle line.
	 */
	public void enqueueWithSummary(ButtonPressHandler name, String text,
					String subtitleText) {
		// The visible text doubles as the action key passed to onButtonPressed.
		enqueueTask(name, text, subtitleText, text);
	}

	/**
	 * Queue a handler action with explicit actionKey/subtitle.
	 */
	public void enqueueTask(ButtonPressHandler name, String text,
					String subtitleText, String actionKey) {
		enqueueDetailed(text, subtitleText, new ActionRunner(name, actionKey));
	}

	/**
	 * Passes the queued actions to the handler on the calling thread
	 * 
	 * @param key
	 */
	public void dispatch(Object key) {
		handler.onResult(items, key);
	}

	public void dispatchIfPending(Object key) {
		if (!isEmpty(this))
			dispatch(key);
	}

	public void clear() {
		// Replaces rather than empties the list, so a list already passed to the handler keeps its
		// items.
		items = new SmartList<RecordAction>();
	}
}
