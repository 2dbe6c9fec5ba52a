/* Stand-in for the Umeng oppo push channel (not available as a package): records the registration, sends nothing. */
package org.android.agoo.oppo;

import android.content.Context;

import org.android.agoo.VendorChannels;

public final class OppoRegister {

    private OppoRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        VendorChannels.add("oppo");
    }
}
