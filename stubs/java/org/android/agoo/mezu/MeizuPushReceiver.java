/*
 * Stand-in for the Meizu channel's broadcast receiver (not available as a package). The device's push service that
 * would send to it is not rebuilt; a message handed to it is kept as the last one received.
 */
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MeizuPushReceiver extends BroadcastReceiver {

    private static Intent lastReceived;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReceived = intent;
    }

    public static Intent getLastReceived() {
        return lastReceived;
    }
}
