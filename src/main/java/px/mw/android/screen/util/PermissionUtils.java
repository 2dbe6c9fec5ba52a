/*
 * Checks and requests Android runtime permissions through ContextCompat and ActivityCompat, and
 * reads back the arrays delivered to the activity's permission result callback. The request
 * helpers check first with hasPermission or hasAllPermissions and start a request only when
 * something is missing, returning true when nothing had to be asked. Otherwise the answer arrives
 * later, under the same request code, where isPermissionGranted and allGranted interpret it.
 * runWithPermissions instead leaves the waiting to the current activity's
 * requestPermissionsThenPerformRunnable.
 */
package px.mw.android.screen.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import px.mw.android.PxApplication;
import px.mw.android.screen.BaseActivity;

import app.clinical.Logger;
import app.clinical.SmartList;

public class PermissionUtils {
   public static boolean hasPermission(Context context, String permission) {
      return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Returns false when a request was started, so the caller must wait for the result callback
    * carrying code before going on.
    */
   public static boolean requestPermissionIfNeeded(BaseActivity activity, String permission, int code) {
      if (!hasPermission(activity, permission)) {
         requestPermission(activity, permission, code);
         return false;
      }
      return true;
   }

   /**
    * Stops at the first permission not held; an empty list yields true.
    */
   public static boolean hasAllPermissions(Context context, SmartList<String> permissions) {
      for (int i = 0; i < permissions.size(); ++i) {
         String permission = permissions.get(i);
         if (!hasPermission(context, permission)) {
            return false;
         }
      }
      return true;
   }

   public static boolean requestAllPermissionsIfNeeded(BaseActivity activity, SmartList<String> permissions, int code) {
      if (!hasAllPermissions(activity, permissions)) {
         requestPermissions(activity, permissions, code);
         return false;
      }
      return true;
   }

   /**
    * Runs onGranted at once when everything is already held; onDenied is only handed to the
    * activity, never run here. The activity comes from PxApplication rather than from the caller.
    */
   public static void runWithPermissions(SmartList<String> permissions, Runnable onGranted, Runnable onDenied) {
      BaseActivity activity = PxApplication.getCurrentActivity();
      if (hasAllPermissions(activity, permissions)) {
         onGranted.run();
      } else {
         activity.requestPermissionsThenPerformRunnable(permissions, onGranted, onDenied);
      }
   }

   public static void requestPermission(BaseActivity activity, String permission, int code) {
      String[] permissions = { permission };
      ActivityCompat.requestPermissions(activity, permissions, code);
   }

   public static void requestPermissions(BaseActivity activity, SmartList<String> permissions, int code) {
      ActivityCompat.requestPermissions(activity, permissions.toStringArray(), code);
   }

   /**
    * Pairs each name in permissionsRequested with grantResults at the same index, and the first
    * matching name decides. A permission that was not requested dumps the requested list, logs a
    * warning and yields false.
    */
   public static boolean isPermissionGranted(String permissionToCheck, String[] permissionsRequested, int[] grantResults) {
      for (int i = 0; i < permissionsRequested.length; i++) {
         String requestedPermission = permissionsRequested[i];
         if (permissionToCheck.equals(requestedPermission)) {
            return grantResults[i] == PackageManager.PERMISSION_GRANTED;
         }
      }
      SmartList.dumpVector(SmartList.fromArray(permissionsRequested));
      Logger.logWarning("Trying to check if permission [" + permissionToCheck + "] was granted, but it doesn't look like I requested it. " +
              "Requested permissions dumped above.");
      return false;

   }

   /**
    * An empty grantResults array yields true.
    */
   public static boolean allGranted(int[] grantResults) {
      for (int i = 0; i < grantResults.length; i++) {
         if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            return false;
         }
      }
      return true;
   }
}
