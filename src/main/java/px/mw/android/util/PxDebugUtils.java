package px.mw.android.util;

import java.io.File;

import app.clinical.AppLogger;
import app.clinical.InteractionLogger;

/**
 * The developer actions of the settings screen: the memory use, and the export of the log files.
 */
public final class PxDebugUtils
{
	private PxDebugUtils()
	{
	}

	/**
	 * Logs the memory in use, and writes a heap dump (telling the user where when they asked for it).
	 */
	public static void dumpMemoryInfo(boolean isUserAction)
	{
		InteractionLogger.getInstance().logMemoryUsage();
		DiagnosticsLogger.dumpHeap(isUserAction);
	}

	/**
	 * Exports the log files of the app's log directory to the public documents directory.
	 */
	public static void exportLogs()
	{
		DiagnosticsLogger.exportLogs(new File(AppLogger.getLogDirectory()));
	}
}
