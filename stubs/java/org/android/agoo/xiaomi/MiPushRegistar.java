/* Stand-in for the Umeng xiaomi push channel (not available as a package): records the registration, sends nothing. */
package org.android.agoo.xiaomi;

import android.content.Context;

import org.android.agoo.VendorChannels;

public final class MiPushRegistar {

    private MiPushRegistar() {
    }

    public static void register(Context context, String appId, String appKey) {
        VendorChannels.add("xiaomi");
    }
}
