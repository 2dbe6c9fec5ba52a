/*
 * Runs three independent checks and returns true if any one finds a sign of root: the Build.TAGS
 * string, an existing file at each listed su path, and each listed package known to
 * PackageManager. Every check runs even after one succeeds, so with logging on, each sign found is
 * reported.
 */
package px.and.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import app.clinical.Logger;

/**
 * Tells whether the device looks rooted: a test-keys build, an su binary on a usual path, or a
 * root manager app installed.
 */
public final class RootChecker {

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/su/bin/su"
    };

    private static final String[] ROOT_PACKAGES = {
        "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser"
    };

    private RootChecker() {
    }

    /**
     * @param logReasons log each sign of root that is found
     */
    public static boolean isRooted(Context context, boolean logReasons) {
        boolean rooted = false;

        String tags = Build.TAGS;
        // A null tags value counts as no sign rather than failing.
        if (tags != null && tags.contains("test-keys")) {
            rooted = true;
            log(logReasons, "Build is signed with test-keys");
        }

        for (String path : SU_PATHS) {
            // Only the file's existence is tested; it is neither run nor checked for permissions.
            if (new File(path).exists()) {
                rooted = true;
                log(logReasons, "Found su at " + path);
            }
        }

        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // A normal return means the package is installed; only NameNotFoundException
                // counts as absent, and any other exception propagates.
                packageManager.getPackageInfo(packageName, 0);
                rooted = true;
                log(logReasons, "Root manager installed: " + packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }

        return rooted;
    }

    private static void log(boolean logReasons, String reason) {
        // The result does not depend on logging; logReasons only decides whether each reason
        // reaches Logger.
        if (logReasons) {
            Logger.log("Root check: " + reason);
        }
    }
}
