/* Stand-in for the Umeng mezu push channel (not available as a package): records the registration, sends nothing. */
package org.android.agoo.mezu;

import android.content.Context;

import org.android.agoo.VendorChannels;

public final class MeizuRegister {

    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        VendorChannels.add("mezu");
    }
}
