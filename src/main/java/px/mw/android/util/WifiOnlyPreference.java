/*
 * Stores boolean flags in the app's default SharedPreferences. After setFlag writes the
 * OnlyUseWiFiSetting key, it updates the permanent offline status to match.
 */
package px.mw.android.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import px.mw.android.PxApplication;

import app.clinical.AppState;
import app.clinical.PreferenceStore;

public class WifiOnlyPreference implements PreferenceStore
{
	private void onPreferenceChanged(String key)
	{
		if (key.equals("OnlyUseWiFiSetting"))
		{
			// apply updates the in-memory preferences at once, so this read sees the value just
			// written.
			boolean isWifiOnly = getFlag(key, false);
			applyWifiOnlyMode(isWifiOnly);
		}
	}
	
	private void applyWifiOnlyMode(boolean isWifiOnly)
	{
		boolean onWifi = PxApplication.getInstance().isOnWifi();
		if (!onWifi)
		{
			// Acts only when off Wi-Fi and only moves between 0 and 15. Turning the setting on
			// sets 15 if the status was 0, and turning it off restores 0 only if the status is
			// still 15, so any other status is left alone.
			if (isWifiOnly  &&  AppState.getPermanentOfflineStatus() == 0)			// No permanent offline to begin with
				AppState.setPermanentOfflineStatus(15);
			if (!isWifiOnly  &&  AppState.getPermanentOfflineStatus() == 15)
				AppState.setPermanentOfflineStatus(0);
		}
	}

	@Override
	public String getSessionKey()
	{
		return "OnlyUseWiFiSetting";
	}
	
	@Override
	public boolean getFlag(String key, boolean def)
	{
		SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(PxApplication.getInstance());
		return manager.getBoolean(key, def);
	}
	
	@Override
	public void setFlag(String key, boolean value)
	{
		SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(PxApplication.getInstance());
		SharedPreferences.Editor prefs = manager.edit();
		prefs.putBoolean(key, value);
		prefs.apply();
		onPreferenceChanged(key);
	}
}
