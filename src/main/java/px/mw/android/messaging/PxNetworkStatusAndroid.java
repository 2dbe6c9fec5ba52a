/*
 * Reports connectivity as a count: 0 when the active network is connected, 1 in airplane mode or
 * when a network is neither connected nor available, and 2 when there is no active network or one
 * is available but not connected.
 */
package px.mw.android.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import px.mw.android.util.AppContextHelper;

import app.clinical.Countable;

public class PxNetworkStatusAndroid implements Countable {

    @Override
    public int getCount() {
        Context context = AppContextHelper.getAppContext();
        ContentResolver cr = context.getContentResolver();
        // Airplane mode is checked first, so it yields 1 whatever the network state.
        boolean airplaneModeOn = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        int ret;

        if (airplaneModeOn) {
            ret = 1;
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                ret = 2;
            } else {
                ret = networkInfo.isConnected() ? 0 : (networkInfo.isAvailable() ? 2 : 1);
            }
        }

        return ret;
    }
}
