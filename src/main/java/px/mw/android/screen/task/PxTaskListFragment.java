/*
 * Fragment that lists tasks for a filter and drives the details fragment for the selected task.
 * The filter string and the selected task survive recreation through the saved-state bundle.
 * loadTasks rebuilds the list for the current filter when the activity is created, when data
 * changes, and when the radio panel reports a UI update. Picking a row stores that task and passes
 * it to the PxTaskDetailsFragment found by id in the same fragment manager, so that fragment must
 * be in the layout. Event bus and panel listeners are attached between registerListeners and
 * unregisterListeners.
 */
package px.mw.android.screen.task;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseFragment;
import px.mw.android.screen.widget.PxRadioButtonGroup;
import px.mw.android.util.BundleStore;

import tpp.Analytics;
import tpp.ChoiceItem;
import tpp.DataChangeListener;
import tpp.DataEvent;
import tpp.DataSource;
import tpp.EventBus;
import tpp.EventListener;
import tpp.ItemList;
import tpp.Task;
import tpp.UiComponent;

public final class PxTaskListFragment extends BaseFragment implements DataChangeListener, DataSource, EventListener {

    private static String keyPrefix = "px.mw.android.pxtasklistfragment_";
    private static String filterKey = keyPrefix + "filter";
    private static String taskKey = keyPrefix + "task";
    /**
     * An empty filter makes loadTasks show no tasks without calling Task.findByFilter.
     */
    private String filter = "";
    private Task task = null;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle != null) {
            filter = icicle.getString(filterKey);
            // The task key is present only if a task was selected when state was saved.
            task = (Task) BundleStore.get(taskKey, icicle);
        }
        Analytics.log("Using Tasks screen but it's not finished!");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until here because it needs the inflated list views and, for a restored
        // task, the details fragment.
        loadTasks(getFilter());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(filterKey, filter);
        
        Task t = this.task;
        // The task is stored only when one is selected, which matches the optional read in
        // onCreate.
        if (t != null) {
            BundleStore.put(taskKey, t, outState);
        }
    }

    @Override
    public void setupState(Bundle existingState) {
        PxRadioButtonGroup filters = (PxRadioButtonGroup) findView(R.id.taskListFragmentRadioButtonPanel);
        ItemList<ChoiceItem> filterValues = new ItemList<ChoiceItem>();
        // Each choice pairs a fixed English string with a label from resources.
        filterValues.add(new ChoiceItem("Only me", getString(R.string.pxtasklistfragment_button_filter_on_self)));
        filterValues.add(new ChoiceItem("My group(s)", getString(R.string.pxtasklistfragment_button_filter_on_group)));
        filterValues.add(new ChoiceItem("All", getString(R.string.pxtasklistfragment_button_filter_on_all)));
        filterValues.add(new ChoiceItem("Have a deadline", getString(R.string.pxtasklistfragment_button_filter_on_has_deadline)));

        filters.setItems(filterValues, true);
    }

    @Override
    public void registerListeners() {
        EventBus.getInstance().subscribe(this, 5);
        this.attachListener(R.id.taskListFragmentRadioButtonPanel, this);
    }

    @Override
    public void unregisterListeners() {
        EventBus.getInstance().unsubscribe(this, 5);
        this.detachListener(R.id.taskListFragmentRadioButtonPanel, this);
    }

    /**
     * Rebuilds the list for mode and then shows the stored task's details again, so it runs on
     * every data change or UI update, not only once.
     */
    private void loadTasks(String mode) {
        ItemList<Task> tasks;
        if (mode.equals("")) {
            tasks = new ItemList<Task>();
        } else {
            tasks = Task.findByFilter(mode);
        }
        final ListView l = (ListView) findView(R.id.taskListFragmentListView);
        l.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        PxTextView ghostText = (PxTextView) findView(R.id.task_list_ghost_text);
        
        // Clearing the adapter first means an empty result leaves no stale rows, and the ghost
        // text shows as the empty view.
        l.setAdapter(null);
        l.setEmptyView(ghostText);
        
        if (!tasks.isEmpty()) {
            TaskListAdapter taskList = new TaskListAdapter(getPxActivity(), tasks, R.layout.pxtasklistfragment_taskpanel);
            l.setAdapter(taskList);
        }
        // Each reload installs a new click listener in place of the previous one.
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView list = (ListView) parent;
                // Marks the row as checked in single-choice mode, stores its task, then shows it
                // in the details pane.
                list.setItemChecked(position, true);
                setTask((Task) list.getItemAtPosition(position));
                showTaskDetails(task);
            }
        });
        
        
        // Keeps the details pane on the stored task after a reload, including a task restored from
        // the bundle.
        if (task != null) {
            showTaskDetails(task);
        }
    }

    @Override
    public void onDataChanged(ItemList<? extends DataEvent> events) {
        loadTasks(getFilter());
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void onUiUpdate(UiComponent src) {
        loadTasks(getFilter());
        updateSelection();
    }

    private void updateSelection() {
        ListView list = (ListView) findView(R.id.taskListFragmentListView);
        // getSelectedItem is null when nothing is selected; the stored task is then kept and shown
        // again.
        Task selectedItem = (Task) list.getSelectedItem();
        if (selectedItem != null) {
            setTask(selectedItem);
        }
        showTaskDetails(task);
    }

    private void showTaskDetails(Task task) {
        // The details fragment must be registered under this id in the same fragment manager.
        PxTaskDetailsFragment f = (PxTaskDetailsFragment) getFragmentManager().findFragmentById(R.id.pxtaskdetailsfragment);
        f.showTask(task);
    }


    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pxtasklistfragment;
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }
}
