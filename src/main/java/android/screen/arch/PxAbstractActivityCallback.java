/*
 * Base class for tasks that need an activity result or a runtime permission answer on behalf of a
 * BaseActivity. Subclasses supply the request code and handle the replies. The activity is held in
 * a field set through setActivity. startOnCurrentActivity passes the task to the current
 * activity's startCallbackTask.
 */
package android.screen.arch;

import android.content.Intent;

import px.mw.android.PxApplication;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.PermissionUtils;

import app.clinical.Logger;

@SuppressWarnings("WeakerAccess")
public abstract class PxAbstractActivityCallback {

    public abstract int getRequestCode();

    public abstract boolean onActivityResult(int requestCode, Intent data);

    public abstract boolean onPermissionResult(String[] permissions, int[] grantResults);

    public abstract void startSelection();

    protected final boolean requestPermission(String permission) {
        return PermissionUtils.requestPermissionIfNeeded(getActivity(), permission, getRequestCode());
    }

    private BaseActivity activity = null;

    /**
     * Logs a warning but still returns null when no activity is set, so requestPermission and
     * startActivityForResult rely on setActivity having run first.
     */
    public BaseActivity getActivity() {
        if (activity == null) {
            Logger.logWarning("Trying to use PxAbstractActivityCallback.getActivity, but this task either: wasn't started properly (call startOnCurrentActivity), or has already finished, so activity is null.");
        }
        return activity;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    protected final void startActivityForResult(Intent intent) {
        getActivity().startActivityForResultNewInstanceMaintainingBackStack(intent, getRequestCode());
    }

    public final void startOnCurrentActivity() {
        PxApplication.getCurrentActivity().startCallbackTask(this);
    }
}
