/*
 * Passes objects between screens without serialising them. storeObject puts a value in a static
 * map under a counter key, and that key string travels in an Intent or Bundle. The matching get
 * call removes the value, so each key can be read once. A second path keeps values in an
 * ObjectStore view model scoped to an activity or to a screen's root fragment, with only the store
 * key in the Bundle. The class also holds the application context, which setAppContext must set
 * before the resource and string helpers use it.
 */
package px.mw.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import px.mw.android.R;
import px.mw.android.screen.PxBaseFragment;
import android.screen.arch.ObjectStore;

import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.AppVersionInfo;
import app.clinical.FileUtils;
import app.clinical.ReflectionUtils;

/**
 * Holds the application context and a process-wide object store, so that objects can be passed
 * between activities and screens by a string key kept in an Intent or Bundle.
 */

public class AppContextHelper {

	/**
	 * Entries live for the whole process until removeObject takes them, so a value stored but
	 * never read stays referenced.
	 */
	private static final HashMap<String, Object> objectStore = new HashMap<>();
	/**
	 * Keys are the decimal counter value, "0", "1" and so on, unique within one process run and
	 * starting again from 0 after a restart.
	 */
	private static final AtomicInteger keyCounter = new AtomicInteger();
	/**
	 * Stays null until setAppContext is called; getResources, getStringById and getFormattedString
	 * dereference it.
	 */
	private static Context appContext = null;

	private static ObjectStore getActivityViewModel(FragmentActivity activity) {
		return new ViewModelProvider(activity).get(ObjectStore.class);
	}

	// Uses the view model of the top-most parent fragment.
	private static ObjectStore getScreenViewModel(Fragment fragment) {
		while (fragment.getParentFragment() != null) {
			fragment = fragment.getParentFragment();
		}
		return new ViewModelProvider(fragment).get(ObjectStore.class);
	}

	private static void putViewModelState(ObjectStore store, Bundle bundle, String key, Object instance) {
		bundle.putString(key, store.store(instance));
	}

	public static void putActivityValue(FragmentActivity activity, Bundle bundle, String key, Object value) {
		putViewModelState(getActivityViewModel(activity), bundle, key, value);
	}

	public static <Z> Z getActivityValue(FragmentActivity activity, Bundle bundle, String key) {
		return readViewModelValue(getActivityViewModel(activity), bundle, key);
	}

	public static void putScreenState(PxBaseFragment screen, Bundle bundle, String key, Object instance) {
		putViewModelState(getScreenViewModel(screen), bundle, key, instance);
	}

	public static <Z> Z getScreenValue(PxBaseFragment screen, Bundle bundle, String key) {
		return readViewModelValue(getScreenViewModel(screen), bundle, key);
	}

	/**
	 * Two lookups: the Bundle maps key to a store key, and the store maps that to the object. A
	 * null bundle or an absent key gives null.
	 */
	private static <Z> Z readViewModelValue(ObjectStore store, Bundle bundle, String key) {
		if (bundle == null) {
			return null;
		}
		String eventKey = bundle.getString(key);
		if (eventKey == null) {
			return null;
		}
		return (Z) store.fetch(eventKey);
	}

	public static void putObjectInBundleIfNotNull(String key, Object value, Bundle bundle) {
		if (value == null) return;
		putObjectInBundle(key, value, bundle);
	}

	public static void putObjectInBundle(String key, Object value, Bundle bundle) {
		// storeObject returns null for a null value, so the Bundle then holds a null string under
		// key.
		bundle.putString(key, storeObject(value));
	}


	/**
	 * Removes the object from the map, so a second call with the same Bundle returns null. A null
	 * bundle makes bundle.getString throw; getBundleValueOrNull handles that case.
	 */
	public static <Z> Z getBundleValue(String key, Bundle bundle) {
		return removeObject(bundle.getString(key));
	}

	public static <Z> Z getBundleValueOrNull(String key, Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		return getBundleValue(key, bundle);
	}

	public static void putObjectInIntentIfNotNull(String key, Object value, Intent intent) {
		if (value == null) return;
		putObjectInIntent(key, value, intent);
	}

	public static void putObjectInIntent(String key, Object value, Intent intent) {
		intent.putExtra(key, storeObject(value));
	}

	public static <Z> Z getIntentValue(String key, Intent intent) {
		return removeObject(intent.getStringExtra(key));
	}

	public static <Z> Z getIntentValueOrNull(String key, Intent intent) {
		if (intent == null) {
			return null;
		}
		return getIntentValue(key, intent);
	}

	public static void deleteRecursively(File fileOrDirectory) throws IOException {
		// listFiles returns null for a plain file or when listing fails, so that case is deleted
		// directly. A directory's contents are deleted depth-first before the directory itself,
		// because a non-empty directory cannot be deleted.
		File[] contents = fileOrDirectory.listFiles();
		if (contents == null) {
			fileOrDirectory.delete();
			return;
		}
		for (int i = 0; i < contents.length; i++) {
			deleteRecursively(contents[i]);
		}
		fileOrDirectory.delete();
	}


	private static String nextKey(Object value) {
		return Integer.toString(keyCounter.getAndIncrement());
	}

	public static String storeObject(Object value) {
		if (value == null) {
			AppLogger.reportMessage("Trying to store a null object.");
			return null;
		}
		String nextKey = nextKey(value);
		objectStore.put(nextKey, value);
		return nextKey;
	}

	public static <Z> Z removeObject(String key) {
		return (Z)objectStore.remove(key);
	}

	public static void setAppContext(Context appContext) {
		AppContextHelper.appContext = appContext;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Resources getResources() {
		return appContext.getResources();
	}

	public static InputStream openRawResource(int rawResourceId) {
		return getResources().openRawResource(rawResourceId);
	}

	public static int getRawResourceId(String resourceName) {
		// Finds the R.raw field with this name by reflection, so "intro" would give the value of
		// R.raw.intro.
		return ReflectionUtils.getStaticIntField(R.raw.class, resourceName);
	}

	/**
	 * Resolves the resource value and passes its string form to FileUtils.getExtension; a value
	 * with no string gives an empty string.
	 */
	public static String getResourceString(Resources resources, int id)
	{
		TypedValue value = new TypedValue();
		resources.getValue(id, value, true);
		CharSequence fileName = value.string;
		return fileName != null ? FileUtils.getExtension(fileName.toString()) : "";
	}

	public static String getStringById(@StringRes int resourceId)
	{
		return appContext.getString(resourceId);
	}

	public static String getFormattedString(@StringRes int resourceId, Object... localVars)
	{
		return appContext.getString(resourceId, localVars);
	}

	public static boolean isMainThread() {
		// True only on the thread owned by the main Looper.
		return Thread.currentThread().equals(Looper.getMainLooper().getThread());
	}

	public static void postDelayedOnMainThread(long delayMs, Runnable runnable) {
		// Creates a new Handler bound to the main Looper on each call. Even with zero delay, as
		// postOnMainThread uses, the runnable runs later on the main thread, not inline.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(runnable, delayMs);
	}

	public static void postOnMainThread(Runnable runnable) {
		postDelayedOnMainThread(0, runnable);
	}

	public static void logDeviceInfo(Context applicationContext) {
		try {
			// Builds a CRLF-separated summary of OS, device, locale and version and stores it
			// through AppState.setDeviceId. Any Throwable is logged, and the device id is left
			// unchanged.
			String criticalDeviceInfo = "OS version: " + System.getProperty("os.version") +
				" (incremental version: " + Build.VERSION.INCREMENTAL + ", API level: " + Build.VERSION.SDK + ")" + "\r\n" +
				"Device: " + Build.DEVICE + " (manufacturer: " + Build.MANUFACTURER + ", model: " + Build.MODEL + ", product: " + Build.PRODUCT + ")" + "\r\n" +
				"Locale: " + Locale.getDefault().getCountry() + " (language: " + Locale.getDefault().getDisplayLanguage() + ", timezone: " + TimeZone.getDefault().getID() + ")" + "\r\n" +
				"SoftwareVersionId: " + AppState.getSoftwareVersionId() + "\r\n" +
				"AndroidVersion: " + AppVersionInfo.getVersionLabel();
			AppState.setDeviceId(criticalDeviceInfo);
		} catch (Throwable t) {
			AppLogger.logThrowable(t);
		}
	}
}
