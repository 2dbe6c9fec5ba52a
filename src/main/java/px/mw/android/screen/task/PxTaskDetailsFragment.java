/*
 * Fragment that lists the updates of one task. The task comes from outside through showTask, and
 * refreshList rebuilds the list adapter from it, or clears the adapter when there is no task or
 * the task has no updates. Toolbar action commands open the task update screen or refresh the
 * list, and any other command is only logged. It subscribes to the event bus between
 * registerListeners and unregisterListeners, while onDataChanged does nothing.
 */
package px.mw.android.screen.task;

import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseFragment;
import px.mw.android.screen.PxActivity;
import px.mw.android.screen.widget.PxListView;

import tpp.ActionListener;
import tpp.Analytics;
import tpp.DataEvent;
import tpp.DataSource;
import tpp.EventBus;
import tpp.EventListener;
import tpp.ItemList;
import tpp.Task;
import tpp.TaskUpdate;

public class PxTaskDetailsFragment extends BaseFragment implements ActionListener, DataSource, EventListener {
    private Task task = null;

    @Override
    public void setupState(Bundle existingState) {
        // If no task has been set yet, this leaves the list with no adapter.
        refreshList();
    }

    @Override
    public void registerListeners() {
        // Subscribes under event type 5; unregisterListeners must pass the same value to undo it.
        EventBus.getInstance().subscribe(this, 5);
    }

    @Override
    public void unregisterListeners() {
        EventBus.getInstance().unsubscribe(this, 5);
    }

    private void refreshList() {
        PxListView list = (PxListView) findView(R.id.taskdetailslistview);
        ItemList<TaskUpdate> updates = new ItemList<TaskUpdate>();
        // Read once into a local so the null check and the adapter both see the same task.
        Task task = this.task;
        if (task != null) {
            updates = task.getUpdates();
        }
        // When there is no task or it has no updates, the list's adapter is cleared.
        if (!updates.isEmpty()) {
            TaskUpdateAdapter adapter = new TaskUpdateAdapter(getPxActivity(), R.layout.pxtaskdetailsfragment_updatepanel, updates, task);
            list.setAdapter(adapter);
        } else {
            list.setAdapter(null);
        }
    }

    /**
     * setTask alone does not redraw; this stores the task and rebuilds the list in one step.
     */
    public void showTask(Task task) {
        setTask(task);
        refreshList();
    }

    @Override
    public void onAction(String actionCommand) {
        PxActivity activity = getPxActivity();
        // Commands are matched against string resources, so the toolbar must send exactly these
        // strings.
        if (actionCommand.equals(getString(R.string.pxtaskdetailsfragment_action_update_selected))) {
            activity.startScreen(TaskUpdateFragment.class);
        } else if (actionCommand.equals(getString(R.string.pxtaskdetailsfragment_action_create_task))) {
            // Creating a task opens the same TaskUpdateFragment screen as updating the selected
            // one.
            activity.startScreen(TaskUpdateFragment.class);
        } else if (actionCommand.equals(getString(R.string.pxtaskdetailsfragment_action_refresh))) {
            refreshList();
        } else {
            Analytics.log("Unexpected actionCommand " + actionCommand);
        }
    }

    @Override
    public void onDataChanged(ItemList<? extends DataEvent> events) {

    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pxtaskdetailsfragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public boolean hasToolbar() {
        return true;
    }
}
