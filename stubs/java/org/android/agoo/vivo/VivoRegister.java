/* Stand-in for the Umeng vivo push channel (not available as a package): records the registration, sends nothing. */
package org.android.agoo.vivo;

import android.content.Context;

import org.android.agoo.VendorChannels;

public final class VivoRegister {

    private VivoRegister() {
    }

    public static void register(Context context) {
        VendorChannels.add("vivo");
    }
}
