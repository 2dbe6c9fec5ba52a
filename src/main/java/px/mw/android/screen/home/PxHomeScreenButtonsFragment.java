/*
 * Builds the home screen's navigation buttons from ButtonInfo entries and opens the matching
 * screen when one is tapped. Once the activity exists, setupButtons registers the patient search
 * and registration buttons. It then binds each entry to its view, setting the title, icon, label
 * and click handler. The fragment listens on the event bus and rebinds every button on any data
 * change. Two counts are kept across recreation through the instance state bundle.
 */
package px.mw.android.screen.home;

import android.os.Bundle;
import android.view.View;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseFragment;
import px.mw.android.screen.PxActivity;
import px.mw.android.screen.patientSearch.PatientSearchScreen;
import px.mw.android.screen.planner.PlannerScreen;
import px.mw.android.screen.task.TasksScreen;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.util.PxLogger;

import tpp.Analytics;
import tpp.DataEvent;
import tpp.EventBus;
import tpp.EventListener;
import tpp.ItemList;
import tpp.RegistrationScreen;

public class PxHomeScreenButtonsFragment
    extends BaseFragment
    implements EventListener
{
    /**
     * Entries keep the order in which they were added. Each entry names the container view it
     * binds to, so the layout must contain that id.
     */
    private ItemList<ButtonInfo> buttons = new ItemList<ButtonInfo>();
    /**
     * Both counts are -1 until set, and both are saved and restored with the instance state.
     */
    private int numberOfTasks = -1;
    private int plannerCount = -1;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        if (savedInstanceState != null)
        {
            // getInt returns 0 for a missing key, but onSaveInstanceState always writes both keys,
            // so a bundle saved by this fragment carries the stored values.
            numberOfTasks = savedInstanceState.getInt(
                "px.mw.android.home_screen_buttons_number_of_tasks");
            plannerCount = savedInstanceState.getInt(
                "px.mw.android.home_screen_buttons_planner_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(
            "px.mw.android.home_screen_buttons_number_of_tasks",
            numberOfTasks);
        savedInstanceState.putInt(
            "px.mw.android.home_screen_buttons_planner_count",
            plannerCount);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.pxhomescreenbuttonsfragment;
    }

    @Override
    public void setupState(Bundle savedInstanceState)
    {
    }

    @Override
    public boolean hasBackButton()
    {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupButtons();
    }

    @Override
    public void registerListeners()
    {
        // Listens for event types 33, 1 and 5; unregisterListeners removes the same three to undo
        // this registration.
        EventBus.getInstance().addListener(this, 33);
        EventBus.getInstance().addListener(this, 1);
        EventBus.getInstance().addListener(this, 5);
    }

    @Override
    public void unregisterListeners()
    {
        EventBus.getInstance().removeListener(this, 33);
        EventBus.getInstance().removeListener(this, 1);
        EventBus.getInstance().removeListener(this, 5);
    }

    private void bindButtons()
    {
        for (int buttonIndex = 0; buttonIndex < buttons.size(); ++buttonIndex)
        {
            ButtonInfo button = buttons.get(buttonIndex);

            // Child views are looked up inside each button's own container, so all buttons can
            // share the same child ids.
            final View buttonContainer = findView(button.getButtonResourceId());
            final int titleResId = button.getTitleResourceId();
            // The summary and label resource ids are handed to getButtonLabel as its done and
            // total arguments.
            final int done = button.getSummaryResourceId();
            final int total = button.getLabelResourceId();
            final int alarm = button.getAlarm();
            int iconResId = button.getIconResourceId();

            PxTextView title = 
                (PxTextView)buttonContainer.findViewById(R.id.pxshomeactivity_button_title);
            PxTextView label = 
                (PxTextView)buttonContainer.findViewById(R.id.pxshomeactivity_button_label);
            PxImageView icon = 
                (PxImageView)buttonContainer.findViewById(R.id.pxshomeactivity_button_icon);

            title.setText(titleResId);
            // A negative value means the data is still being retrieved in the background
            if (alarm > -1)
            {
                label.setText(getPxActivity().getButtonLabel(done, total, alarm));
            }
            else
            {
                label.setText(getString(R.string.pxhomescreenbuttonsfragment_background_retrieval_running));
            }
            icon.setImageResource(iconResId);
            
            // Each rebind installs a new listener over the earlier one. The listener captures the
            // title id, which serves as the button's identity in onButtonClicked.
            buttonContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onButtonClicked(titleResId);
                    }
                });
        }
    }

    public void setupButtons()
    {
        addButton(
            R.string.pxhomescreenbuttonsfragment_patient_search,
            R.drawable.patientrecord_patientsearch,
            R.id.pxhomescreenbuttonsfragment_patient_search, 
            R.string.pxhomescreenbuttonsfragment_search_for_a_patient, 
            R.string.pxhomescreenbuttonsfragment_search_for_a_patient, 
            1); 
        addButton(
            R.string.pxhomescreenbuttonsfragment_registration,
            R.drawable.misc_add,
            R.id.pxhomescreenbuttonsfragment_register, 
            R.string.pxhomescreenbuttonsfragment_register_new_patient,
            R.string.pxhomescreenbuttonsfragment_register_new_patient, 
            1);
        // Binding runs right after the entries are added, so labels appear at once instead of
        // waiting for a bus event.
        bindButtons();
    }

    private void addButton(
        int titleResourceId,
        int iconResourceId,
        int buttonResourceId,
        int summaryResourceId,
        int labelResourceId,
        int alarm)
    {
        ButtonInfo b = new ButtonInfo(
            titleResourceId,
            iconResourceId,
            buttonResourceId,
            summaryResourceId,
            labelResourceId,
            alarm);
        buttons.add(b);
    }

    @Override
    public void onDataChanged(ItemList<? extends DataEvent> data)
    {
        // Every bus event rebinds all buttons; the event data itself is not read.
        bindButtons();
    }

    private void onButtonClicked(int titleResourceId)
    {
        PxLogger.log(getString(titleResourceId));
        PxActivity pxActivity = getPxActivity();
        // Dispatch is keyed on the title resource id, so two buttons sharing a title would open
        // the same screen. Any other id is logged as an error rather than thrown.
        switch (titleResourceId)
        {
            case R.string.pxhomescreenbuttonsfragment_patient_search:
                pxActivity.showScreen(PatientSearchScreen.class);
                break;
            case R.string.pxhomescreenbuttonsfragment_registration:
                pxActivity.showScreen(RegistrationScreen.class);
                break;
            case R.string.pxhomescreenbuttonsfragment_planner:
                pxActivity.showScreen(PlannerScreen.class);
                break;
            case R.string.pxhomescreenbuttonsfragment_tasks:
                pxActivity.showScreen(TasksScreen.class);
                break;
            default:
                Analytics.logError("Unexpected button pressed: " + titleResourceId);
                break;
        }
    }

    public void setNumberOfTasks(int count)
    {
        // Only stores the count; the buttons are not rebound here.
        numberOfTasks = count;
    }
}
