/*
 * Shows a screen for writing an update to a task, or for creating a new task, inside a
 * TaskUpdateFragment. The task and a Runnable handed on to the fragment are read from BundleStore
 * under fixed keys and written back under the same keys on save, so they survive recreation. The
 * back key, the up button and the discard dialog form one path. Leaving is immediate when the
 * update text is empty; otherwise the user must confirm discarding first.
 */
package px.mw.android.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.BundleStore;

import tpp.AttrReader;
import tpp.FeatureFlags;
import tpp.ObjectUtils;
import tpp.Task;
import tpp.TaskType;

public class PxSTaskUpdatesActivity
    extends BaseActivity
{
    private Task task = null;
    private Runnable taskUpdateRunnable = null;

    @Override
    public void setupActivity( Bundle savedInstanceState )
    {
        // Saved state wins over the launch intent, so after recreation the values written by
        // onSaveInstanceState are used.
        Bundle bundleSource = null != savedInstanceState
            ? savedInstanceState
            : getIntent().getExtras();
        task = (Task)BundleStore.get(
            "px.mw.android.PxSTaskUpdatesActivity.INTENT_EXTRA_TASK",
            bundleSource);

        taskUpdateRunnable = (Runnable)BundleStore.get(
            "px.mw.android.PxSTaskUpdatesActivity.INTENT_EXTRA_TASK_UPDATE_RUNNABLE",
            bundleSource);

        // Both fields are set before the base setup runs, so anything it triggers that reads task
        // or taskUpdateRunnable finds them assigned.
        super.setupActivity( savedInstanceState );
    }

    @Override
    protected PxEntryFragment createFragment()
    {
        TaskUpdateCallback tuc = new TaskUpdateCallback(
            this, 
            task);
        boolean useToolbar = ! FeatureFlags.isToolbarHidden();
        return new TaskUpdateFragment(
            useToolbar,
            tuc,
            null,
            taskUpdateRunnable);
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );

        Toolbar toolbar = (Toolbar)findView(R.id.pxtoolbarlayout_toolbar);
        if (! FeatureFlags.isToolbarHidden())
        {
            setSupportActionBar(toolbar);
        }
        // The action bar title is derived from the task's own type.
        TaskType tt = task.getTaskType();
        String title = task.getTitle(tt);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private TaskUpdateFragment getTaskUpdateFragment()
    {
        // Finds the fragment using its canonical class name as the tag, and returns null if no
        // fragment was added under that tag.
        return (TaskUpdateFragment)getSupportFragmentManager().findFragmentByTag(
            TaskUpdateFragment.class.getCanonicalName());
    }

    @Override
    public void onBackPressed()
    {
        String updateText = getTaskUpdateFragment().getUpdateText();
        if (ObjectUtils.isEmpty(updateText))
        {
            super.onBackPressed();
            finish();
        }
        else
        {
            showDiscardDialog();
        }
    }

    @Override
    public boolean onDialogResult(
        String tag,
        int which )
    {
        final int PRESSED_YES = DialogInterface.BUTTON_POSITIVE;

        // Handles only the discard-confirmation tag. It returns true for that tag even when the
        // user cancels, and false for any other tag so the dialog is left for other handlers.
        if (tag.equals("px.mw.android.PxSTaskUpdatesActivity.DIALOG_DISCARD_CHANGES_CONFIRMATION"))
        {
            if (which == PRESSED_YES)
            {
                // Calls the base back handling directly and skips this class's override, so
                // confirming does not reopen the dialog.
                super.onBackPressed();
            }
            return true;
        }

        return false;
    }

    private void showDiscardDialog()
    {
        // New tasks and updates to existing tasks get different warning texts.
        int messageResourceId = task.isNew()
            ? R.string.pxtaskupdatesactivity_discardchangesdialognewtask 
            : R.string.pxtaskupdatesactivity_discardchangesdialogtaskupdate;
        AttrReader.showConfirmationDialog(
            "px.mw.android.PxSTaskUpdatesActivity.DIALOG_DISCARD_CHANGES_CONFIRMATION", 
            messageResourceId, 
            R.string.pxtaskupdatesactivity_discard, 
            R.string.pxtaskupdatesactivity_cancel, 
            this);
    }

    @Override
    protected void onHomeOptionSelected(MenuItem item)
    {
        // Sends the up button through the same empty-text check as the back key.
        onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in setupActivity; the Runnable is stored through its own
        // putRunnable call.
        BundleStore.put(
            "px.mw.android.PxSTaskUpdatesActivity.INTENT_EXTRA_TASK",
            task, 
            outState);
        BundleStore.putRunnable(
            "px.mw.android.PxSTaskUpdatesActivity.INTENT_EXTRA_TASK_UPDATE_RUNNABLE",
            taskUpdateRunnable,
            outState);
    }
}
