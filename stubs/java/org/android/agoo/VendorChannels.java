/*
 * Stand-in for the Umeng push vendor channels (Xiaomi, Huawei, Oppo, Vivo, Meizu), which no registry
 * serves: a device push service is not rebuilt. Each registrar records the channel it was asked to
 * register, so a caller or a test can see which channels the app set up; nothing is sent anywhere.
 */
package org.android.agoo;

import java.util.ArrayList;
import java.util.List;

public final class VendorChannels {

    private static final List<String> registered = new ArrayList<>();

    private VendorChannels() {
    }

    public static synchronized void add(String channel) {
        registered.add(channel);
    }

    public static synchronized List<String> getRegistered() {
        return new ArrayList<>(registered);
    }
}
