/*
 * Base dialog fragment that carries a tag and a QueuedDialog record across fragment recreation.
 * show() records the fragment in a static list for its FragmentManager, and a lifecycle callback
 * removes it once that manager attaches it. onSaveInstanceState writes the data bundle, tag and
 * parms. onCreateDialog reads them back, calls restoreState and then createDialog. dismiss marks
 * parms as dismissed, so a recreated instance that starts with dismissed parms closes itself again
 * and refreshes the dialog queues.
 */
package app.clinical;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import px.mw.android.util.AppContextHelper;
import px.mw.android.util.DebugEventLog;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {
    /**
     * Static, keyed by manager: holds fragments passed to show() whose attach has not yet been
     * seen; getDialogsFor returns the list for one manager.
     */
    private static MultiValueMap<FragmentManager, SmartList<BaseDialogFragment>> dialogsByManager = new MultiValueMap<>();
    private Bundle dialogData = null;
    private String dialogTag = null;

    protected abstract Dialog createDialog();
    public abstract void saveExtraState(Bundle state);
    public abstract String getDialogText();

    private QueuedDialog parms = null;

    public BaseDialogFragment() {
    }

    public static SmartList<BaseDialogFragment> getDialogsFor(FragmentManager manager) {
        return dialogsByManager.get(manager);
    }

    /**
     * Calls the parent directly, so parms is not marked dismissed.
     */
    public void dismissNow() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // The dismissed flag lives on parms, so a later instance restored with the same parms sees
        // it in onStart.
        if (parms != null) {
            parms.setDismissed(true);
        }

        super.dismiss();
    }
    @Override
    public void dismissAllowingStateLoss() {
        if (parms != null) {
            parms.setDismissed(true);
        }

        super.dismissAllowingStateLoss();
    }

    public String getDialogTag() {
        return dialogTag;
    }

    public QueuedDialog getParms() {
        return parms;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The bundle is non-null only when the fragment is recreated from saved state; a new
        // fragment keeps the tag and parms set by its constructor or setters.
        if (bundle != null) {
            dialogData = bundle.getBundle("px.mw.android.dialog_data_bundle");
            dialogTag = bundle.getString("px.mw.android.dialog_tag");

            parms = (QueuedDialog) AppContextHelper.getActivityValue(
                    getActivity(),
                    bundle,
                    "px.mw.android.dialog_Parms");

            // A restored parms supplies the tag, replacing the tag read from the bundle.
            if (parms != null) {
                dialogTag = parms.getTag();
            }

            // Runs after the shared fields are restored and before createDialog, so subclasses can
            // build the dialog from restored state.
            restoreState(bundle);
        }

        return createDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("px.mw.android.dialog_data_bundle", dialogData);
        outState.putString("px.mw.android.dialog_tag", dialogTag);

        AppContextHelper.putActivityValue(
                getActivity(),
                outState,
                "px.mw.android.dialog_Parms",
                parms);

        // Runs last and writes into the same bundle, so subclass keys must differ from the three
        // keys used here.
        saveExtraState(outState);
    }

    protected abstract void restoreState(Bundle bundle);

    @Override
    public void onStart() {
        super.onStart();

        DebugEventLog.logDialog(this, true, getDialogText());

        // Parms can be flagged dismissed while this instance was not started; it then closes
        // again, and the queue refresh runs on a background thread.
        if ((parms != null) && parms.isDismissed()) {
            dismiss();
            ThreadUtils.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    DialogQueue.refreshQueues();
                }
            });
        }

        // Only logs a warning; the dialog stays shown.
        if ((parms != null) && !DialogQueue.isQueued(parms) && !parms.isHandled() && !parms.isDismissed()) {
            Logger.logWarning("Dialog is being shown, but it's not on the dialog queue? " + parms);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        DebugEventLog.logDialog(this, false, getDialogText());
    }

    public void setDialogTag(String dialogTag) {
        this.dialogTag = dialogTag;
    }

    public void setParms(QueuedDialog parms) {
        this.parms = parms;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        dialogsByManager.addValue(manager, this);

        // The callback sees every fragment of the manager, so it matches on identity. It
        // unregisters itself after the first attach, so each show() adds one callback. The false
        // argument leaves child managers out.
        manager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment fragment, @NonNull Context context) {
                if (fragment == BaseDialogFragment.this) {
                    dialogsByManager.removeFromList(fm, fragment);
                    fm.unregisterFragmentLifecycleCallbacks(this);
                }
            }
        }, false);

        super.show(manager, tag);
    }

    public BaseDialogFragment(String dialogTag) {
        this.dialogTag = dialogTag;
    }

    /**
     * parms must be non-null here, because its tag becomes dialogTag.
     */
    public BaseDialogFragment(QueuedDialog parms) {
        this.parms = parms;

        this.dialogTag = parms.getTag();
    }
}
