/*
 * Static helpers format list, tab, drawer and button messages and pass them to EventLogger only
 * while the shared instance is enabled. setInstance must be called before any of these helpers,
 * because they all read the instance. enable starts the EventLogger timers unless
 * AppState.isAirmidEnvironment is true, sets the flag, then calls the subclass hook onEnabled.
 */
package app.clinical;

/**
 * Logs user interaction events when enabled.
 */
public abstract class InteractionLogger
{
	private static InteractionLogger instance = null;

	private boolean enabled = false;

	public static InteractionLogger getInstance()
	{
		return instance;
	}

	public static void logMessage(String message)
	{
		if(!getInstance().isEnabled())
			return;

		EventLogger.logButtonEvent(message);
	}

	public static void logDrawerState(boolean open, int x, int y)
	{
		if(!getInstance().isEnabled())
			return;

		EventLogger.logWindowEvent("App drawer", (short)x, (short)y, open, "", false);
	}

	public static void logListItemPressed(int index, Object item, String action)
	{
		// Cuts the item text to 200 characters, so long item descriptions don't swell the log
		// line.
		logMessage("List item " + index + " pressed [" + StringUtils.truncate(String.valueOf(item), 200, null) + "]. Command: " + action);
	}

	public static void logListItemLongPressed(int index, Object item)
	{
		logMessage("List item " + index + " long pressed [" + StringUtils.truncate(String.valueOf(item), 200, null) + "]");
	}

	public static void logTabSelected(int index, String text)
	{
		logMessage("Tab " + index + " selected (" + text + ")");
	}

	public static void setInstance(InteractionLogger instance)
	{
		InteractionLogger.instance = instance;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public abstract void onEnabled();

	public void enable()
	{
		if(!AppState.isAirmidEnvironment())
			EventLogger.startTimers();

		enabled = true;

		onEnabled();
	}

	public void logKeyPress(String uniqueId, Object value, DataConnectComponent component)
	{
		if(!enabled)
			return;

		try
		{
			short type = component.getComponentType();
			String sValue = String.valueOf(value);

			// A component type of 0 is not logged as a key press; only an info line naming the
			// component class is written.
			if(type != 0)
				EventLogger.logDataConnect(type, uniqueId, sValue);
			else
				AppLogger.logInfo("Dataconnect class in not supported in key presses " + component.getClass());
		}
		catch(Throwable t)
		{
			AppLogger.logThrowable(t);
		}
	}

	public void logMemoryUsage()
	{
		if(!enabled)
			return;

		Runtime runtime = Runtime.getRuntime();

		int free = (int)runtime.freeMemory();
		int total = (int)runtime.totalMemory();

		EventLogger.logMemoryEvent(total, free);
	}
}
