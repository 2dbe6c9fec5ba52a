/*
 * Records UI events for debugging: activity, fragment, dialog, menu, screen, toast and touch
 * events. Each static method returns at once unless the shared InteractionLogger instance is
 * enabled. Events go to EventLogger, and lifecycle and dialog events are also added to AppLogger's
 * recent entries.
 */
package px.mw.android.util;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import android.screen.arch.PxAppFragment;

import app.clinical.AppLogger;
import app.clinical.InteractionLogger;
import app.clinical.EventLogger;

/**
 * Logs UI events to assist in debugging problems.
 */
public class DebugEventLog extends InteractionLogger
{
	public static void logActivity(String type, String text, String value1)
	{
		logEvent("Activity: ", type, text, value1);
	}

	public static void logDialog(AppCompatDialogFragment dialog, boolean isOpening, String whichDialog)
	{
		if (!getInstance().isEnabled())
			return;
		Class<?> dialogClass = dialog.getClass();
		// Dialogs are logged as window events with zero size, and the recent entry names the
		// instance by simple class name and hex hash, such as ConfirmDialog@1a2b3c.
		EventLogger.logWindowEvent(dialogClass.getName(), (short) 0, (short) 0, isOpening, whichDialog, true);
		String type = "Dialog:   ";
		String name = dialogClass.getSimpleName() + "@" + Integer.toHexString(dialog.hashCode());
		String text = "activated: " + isOpening;
		AppLogger.addRecentEntry(type, name, text, whichDialog);
	}

	public static void logFragment(String type, String text, String value1)
	{
		logEvent("Fragment: ", type, text, value1);
	}

	private static void logEvent(String prefix, String type, String text, String value1)
	{
		if (!getInstance().isEnabled())
			return;
		String name = type;
		// value1 is optional: type onResume with value Home becomes onResume(Home), while a null
		// value leaves just the type.
		if (value1 != null)
			name += "(" + value1 + ")";
		EventLogger.logLifecycleEvent(name, text);
		AppLogger.addRecentEntry(prefix, type, text, value1);
	}

	@Override
	public void onEnabled()
	{

	}

	public static void logMenuItem(MenuItem mi)
	{
		if (!getInstance().isEnabled())
			return;
		CharSequence title = mi.getTitle();
		int itemId = mi.getItemId();
		EventLogger.logButtonEvent("Menu Item '" + title + "" + itemId + ")");
	}

	public static void logScreen(PxBaseFragment fragment, BaseActivity activity, boolean isDisplayed, String cacheStatus)
	{
		if (!getInstance().isEnabled())
			return;
		View rootView = activity.findViewById(android.R.id.content).getRootView();
		// Root view size in pixels, narrowed to short for logWindowEvent.
		short w = (short)rootView.getWidth();
		short h = (short)rootView.getHeight();
		String uiScreen = activity.getClass().getName();
		if (fragment != null)
		{
			uiScreen += ">" + fragment.getClass().getName();
			if (fragment instanceof PxAppFragment)
			{
				// A PxAppFragment's own screen name replaces the whole activity>fragment string
				// rather than being appended to it.
				uiScreen = ((PxAppFragment)fragment).getScreenName();
			}
		}
		EventLogger.logWindowEvent(uiScreen, w, h, isDisplayed, cacheStatus, false);
	}

	/**
	 * Logs a Toast message.
	 *
	 * @param msg the message
	 * @param duration the type which can be Toast.LENGTH_LONG (1) or Toast.LENGTH_SHORT (other values)
	 */
	public static void logToast(String msg, int duration)
	{
		if (!getInstance().isEnabled())
			return;
		String type = duration == Toast.LENGTH_LONG ? "long" : "short";
		EventLogger.logToastEvent(msg, type);
	}

	public static void logTouch(MotionEvent event, BaseActivity activity)
	{
		if (!getInstance().isEnabled())
			return;
		int action = event.getAction();
		// Only press and release are logged; moves, cancels and every other action are dropped.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)
			return;
		boolean isDown = action == MotionEvent.ACTION_DOWN;
		String location = activity.getClass().getSimpleName();
		// Raw screen coordinates are rounded and narrowed to short, and the button argument is
		// always 1.
		short x = (short)Math.round(event.getRawX());
		short y = (short)Math.round(event.getRawY());
		EventLogger.logMouseEvent(isDown, 1, x, y, location, "");
	}
}
