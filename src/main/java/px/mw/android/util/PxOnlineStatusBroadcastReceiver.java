/*
 * Keeps the permanent-offline status in line with the user's Wi-Fi-only setting on every
 * connectivity or airplane-mode broadcast, then refreshes ApiClient's online flag. Status 15 marks
 * offline for lack of Wi-Fi and 0 allows online use. Any other status is left as it is.
 */
package px.mw.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import app.clinical.ApiClient;
import app.clinical.AppState;
import app.clinical.Logger;

public final class PxOnlineStatusBroadcastReceiver extends BroadcastReceiver {

   public static boolean isWifiOnlyEnabled(Context context) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Defaults to false when the preference has never been set.
      return prefs.getBoolean("OnlyUseWiFiSetting", false);
   }

   // Offline status values: 0 = PERMANENTLY_OFFLINE_FALSE, 15 = PERMANENTLY_OFFLINE_ONLY_USE_WIFI
   public static void updateOfflineStatus(Context context) {
      // With Wi-Fi-only off, only status 15 is cleared to 0; every other status is left unchanged.
      if (!isWifiOnlyEnabled(context)) {
         if (AppState.getPermanentOfflineStatus() == 15) {
            Logger.log("Wifi-only disabled and was offline due to no wifi, setting PERMANENTLY_OFFLINE_FALSE");
            AppState.setPermanentOfflineStatus(0);
         }
         return;
      }
      // A status other than 0 or 15 was not set by this receiver, so Wi-Fi changes do not override
      // it.
      boolean permanentlyOffline = AppState.getPermanentOfflineStatus() != 0 &&
         AppState.getPermanentOfflineStatus() != 15;
      if (permanentlyOffline) {
         return;
      }
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      // Requires an active Wi-Fi network that is connected. No active network, mobile data or a
      // connecting Wi-Fi all give status 15.
      boolean isWiFi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
      boolean isConnected = networkInfo != null && networkInfo.isConnected();
      if (isWiFi && isConnected) {
         Logger.log("Wifi available, setting PERMANENTLY_OFFLINE_FALSE");
         AppState.setPermanentOfflineStatus(0);
      } else {
         Logger.log("Wifi not available, setting PERMANENTLY_OFFLINE_ONLY_USE_WIFI");
         AppState.setPermanentOfflineStatus(15);
      }
   }

   @Override
   public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
         updateOfflineStatus(context);
         // Evaluated after updateOfflineStatus, so it sees any status change just made.
         ApiClient.setOnline(ApiClient.isOnlineAndReady());
      } else {
         Logger.logWarning("Unexpected action: " + action);
      }
   }
}
