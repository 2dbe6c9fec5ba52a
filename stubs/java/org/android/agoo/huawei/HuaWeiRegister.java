/* Stand-in for the Umeng huawei push channel (not available as a package): records the registration, sends nothing. */
package org.android.agoo.huawei;

import android.app.Application;

import org.android.agoo.VendorChannels;

public final class HuaWeiRegister {

    private HuaWeiRegister() {
    }

    public static void register(Application application) {
        VendorChannels.add("huawei");
    }
}
