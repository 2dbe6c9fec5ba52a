package px.mw.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.util.List;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.PermissionUtils;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.DialogDismissListener;
import app.clinical.Logger;
import app.clinical.SmartList;
import app.clinical.StringUtils;

/**
 * Helper class to handle vendor power management software, to try and prevent the app being killed in the background.
 *
 * Overall strategy: check if any known power management software is installed, and if so,
 * ask the user to allow the app there. If permissions are needed to open it, attempt to obtain them.
 */
public class PowerManagementHelper {

    // @formatter:off
    private static final String PREF_PERFORMED_POWER_MANAGEMENT_CHECK = "PxPowerManagement.PREF_PERFORMED_POWER_MANAGEMENT_CHECK";
    // @formatter:on

    // Adds an intent for the given component to the list of candidates.
    private static void addCandidate(SmartList<PowerManagementIntent> candidates, String packageName, String className) {
        addCandidateWithData(candidates, packageName, className, null);
    }

    /**
     * Adds a candidate whose intent also carries a data URI and needs no permissions.
     */
    private static void addCandidateWithData(SmartList<PowerManagementIntent> candidates, String packageName, String className, String uriString) {
        addCandidateFull(candidates, packageName, className, uriString, new SmartList<String>());
    }

    /**
     * Builds an explicit intent for exactly this component. The extras list holds permission names
     * to request before launching, not intent extras. A null or empty uriString leaves the intent
     * without data.
     */
    private static void addCandidateFull(SmartList<PowerManagementIntent> candidates, String packageName, String className, String uriString, SmartList<String> extras) {
        ComponentName componentName = new ComponentName(packageName, className);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        if (!StringUtils.isNullOrEmpty(uriString)) {
            intent.setData(Uri.parse(uriString));
        }

        candidates.add(new PowerManagementIntent(intent, extras));
    }

    /**
     * Find the first candidate which is supported on the device, if any.
     */
    private static PowerManagementIntent findSupportedCandidate(Context context) {
        PackageManager packageManager = context.getPackageManager();

        SmartList<PowerManagementIntent> candidates = buildCandidates();
        // Order matters: the first entry that resolves wins, so where one package is listed twice,
        // the earlier activity is preferred.
        for (int i = 0; i < candidates.size(); i++) {
            PowerManagementIntent candidate = candidates.get(i);

            // With the component set, a match comes back only if that exact activity exists on the
            // device. MATCH_DEFAULT_ONLY also limits matches to activities accepting
            // CATEGORY_DEFAULT.
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(candidate.getIntent(), PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfoList.size() > 0) {
                // Found one which is supported. Return this.
                return candidate;
            }
        }

        // No supported power management software found on device.
        return null;
    }

    /**
     * true if we've done the power management warning before.
     */
    private static boolean isPowerCheckPerformed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(PREF_PERFORMED_POWER_MANAGEMENT_CHECK, false);
    }

    /**
     * returns all the known power management activities.
     */
    private static SmartList<PowerManagementIntent> buildCandidates() {
        // The list is rebuilt on every call, and its order is fixed, so repeated lookups return
        // the same candidate while installed packages stay the same.
        SmartList<PowerManagementIntent> candidates = new SmartList<PowerManagementIntent>();

        addCandidate(candidates, "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        addCandidate(candidates, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        addCandidate(candidates, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        addCandidate(candidates, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        // Same package as the line above with a different activity path; it is tried only if the
        // previous one does not resolve.
        addCandidate(candidates, "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        addCandidate(candidates, "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        addCandidate(candidates, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        addCandidate(candidates, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
        addCandidateWithData(candidates, "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity", "mobilemanager://function/entry/AutoStart");

        // This one needs a permission to open.
        addCandidateFull(candidates, "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                null,
                SmartList.singleton("com.vivo.permission.manage.permission.ACCESS")
        );

        return candidates;
    }

    /**
     * Like {@link BaseActivity#startActivityReusingExisingInstanceWindingBackStack} but
     * with error handling.
     */
    private static void launchSafely(BaseActivity activity, Intent intent) {
        try {
            activity.startActivityReusingExisingInstanceWindingBackStack(intent);

        } catch (Throwable e) {
            Logger.log("Had error trying to launch power management software. Will have shown user an error.");

            ViewUtils.showErrorMessage(
                    AppContextHelper.getStringById(R.string.power_management_error),
                    "px.mw.core.message_util.generic_dialog");
        }
    }

    private static void launchWithPermission(BaseActivity activity, PowerManagementIntent candidate) {
        SmartList<String> permissions = candidate.getExtras();

        // 65001 is the request code, and the activity's permission result has to be routed to
        // handlePermissionResult. When this returns false, launching waits for that callback.
        // Candidates added without permissions pass an empty list.
        if (PermissionUtils.requestAllPermissionsIfNeeded(activity, permissions, 65001)) {
            // No permissions needed, so we can proceed to launching.
            launchSafely(activity, candidate.getIntent());
        }
    }

    // Handles the result of the permission request made when opening power management software.
    public static void handlePermissionResult(BaseActivity activity, int[] grantResults) {
        if (PermissionUtils.allGranted(grantResults)) {
            // The candidate is looked up again because nothing is kept across the permission
            // request. This relies on the fixed order of buildCandidates returning the same entry.
            PowerManagementIntent candidate = findSupportedCandidate(activity);
            launchSafely(activity, candidate.getIntent());

        } else {
            // User didn't want to do it.
            ViewUtils.showErrorMessage(
                    AppContextHelper.getStringById(R.string.power_management_error),
                    "px.mw.core.message_util.generic_dialog");
        }
    }

    /**
     * Shows the power management warning, once, if supported power management software is found.
     */
    public static void showPowerManagementPrompt(final BaseActivity activity) {
        if (isPowerCheckPerformed(activity)) {
            // We have already asked the user about this, no need for another warning.
            return;
        }

        // This will be null if no power management software found.
        final PowerManagementIntent pmIntent = findSupportedCandidate(activity);
        // When nothing resolves, the flag is still set. The scan therefore runs only until the
        // first prompt or the first empty result, and software installed later is never checked.
        if (pmIntent != null) {
            // Found a power management app.
            String appName = AppContextHelper.getStringById(com.umeng.umzid.R.string.app_name);
            // The app name fills two placeholders in the warning text.
            ViewUtils.showDialog(
                    "",
                    AppContextHelper.getStringById(R.string.power_management_title),
                    AppContextHelper.getFormattedString(R.string.power_management_warning, appName, appName),
                    AppContextHelper.getStringById(R.string.power_management_positive),
                    AppContextHelper.getStringById(R.string.power_management_negative),
                    -1L,
                    new DialogDismissListener() {
                        @Override
                        public boolean dialogDismissed(String dialogTag, int buttonPressed) {
                            // Only care if they tapped positive.
                            if (buttonPressed == DialogInterface.BUTTON_POSITIVE) {
                                launchWithPermission(activity, pmIntent);
                            }
                            // The flag is set whichever button was pressed, so declining also
                            // suppresses future prompts. It is set after the launch or permission
                            // request has started.
                            setPowerCheckPerformed(activity, true);

                            // Okay to close.
                            return true;
                        }
                    });

        } else {
            // No power management software found on device, so we don't want to ask user if they want
            // to launch it. Just set it as if we had asked.
            setPowerCheckPerformed(activity, true);
        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value is visible at once to
     * isPowerCheckPerformed.
     */
    private static void setPowerCheckPerformed(Context context, boolean value) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putBoolean(PREF_PERFORMED_POWER_MANAGEMENT_CHECK, value);
        sp.apply();
    }
}
