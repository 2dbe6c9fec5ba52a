/*
 * Fragment for adding medication reminders: a switch reveals a group holding a repeat-every-N-days
 * field and a grid of reminder times. The reminders list is shared by reference with a
 * PxReminderTimeAdapter, which reports clicks and removals back here. Times are added or edited
 * through a TimePickerDialog. validateEntry checks the reminder fields and calendar write
 * permission, and scheduleReminders then passes them to MedicationHelper. The list survives
 * recreation through the saved Bundle, after which the adapter is rebuilt around the restored
 * list.
 */
package px.mw.android.pat.screen.record;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxEntryFragment;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxGroup;
import px.mw.android.screen.widget.PxReminderTimeAdapter;
import px.mw.android.screen.widget.PxSwitch;
import px.mw.android.util.BundleStore;

import tpp.ActionListener;
import tpp.DataChangeListener;
import tpp.DataComponent;
import tpp.DataItem;
import tpp.DataSource;
import tpp.ErrorDisplay;
import tpp.EventDateTime;
import tpp.ItemList;
import tpp.Log;
import tpp.Medication;
import tpp.MedicationHelper;
import tpp.ObjectUtils;
import tpp.Outcome;

public class PxPatMedicationReminderEntryFragment extends PxEntryFragment
        implements PxReminderTimeAdapter.Listener,
        ActionListener,
        DataChangeListener,
        DataSource
{

    /**
     * Built by setUpReminderList; it stays null until then, so refreshReminderList checks for
     * null.
     */
    private PxReminderTimeAdapter reminderAdapter = null;
    /**
     * The adapter holds this exact list instance, so whenever the field is replaced the adapter
     * has to be recreated.
     */
    private ItemList<EventDateTime> reminders = new ItemList<EventDateTime>();

    /**
     * Exposed through the public getter and setter; updateGroupVisibility reads it to decide
     * whether the reminder group is shown.
     */
    private boolean addReminder = false;
    /**
     * Boxed so it can be null when no repeat interval is set; it is reset to null when reminders
     * are switched off.
     */
    private Long repeatEveryNumDays = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request permissions, if they have not already been provided
        if ((savedInstanceState == null) && (
                (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
                        ||
                        (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED))) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.WRITE_CALENDAR,
                                 Manifest.permission.READ_CALENDAR},
                    1);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((PxSwitch) findView(R.id.pxpatmedicationentryfragment_add_reminder_checkbox))
                .addDataListener((DataChangeListener) this);

        // On recreation the list is rebuilt in onViewStateRestored, which runs after this method
        // and first restores the saved reminders.
        if (savedInstanceState == null) {
            setUpReminderList();
        }
    }

    /**
     * Also applies the current switch state, so the group starts hidden or shown to match
     * addReminder.
     */
    private void setUpReminderList() {
        final GridView remindersGridView =
                (GridView) findView(R.id.pxpatmedicationentryfragment_reminders_list);
        reminderAdapter = new PxReminderTimeAdapter(
                this,
                getContext(),
                reminders,
                R.layout.pxpatmedicationentryfragment_listitem);
        remindersGridView.setAdapter(reminderAdapter);
        updateGroupVisibility();
    }

    private void refreshReminderList() {
        if (reminderAdapter != null) {
            reminderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        BundleStore.putList(
                outState,
                "px.mw.android.medication_reminder_entry_fragmentreminder_dates",
                reminders);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // This replaces the list object that any earlier adapter was holding, which is why
            // setUpReminderList runs straight afterwards.
            reminders = BundleStore.getList(
                    savedInstanceState,
                    "px.mw.android.medication_reminder_entry_fragmentreminder_dates",
                    (byte) 2);
            setUpReminderList();
        }

    }

    @Override
    public boolean validateEntry() {
        // Base-class validation runs first, and its failure stops the reminder checks.
        if (!super.validateEntry()) {
            return false;
        }

        final Outcome validationResult =
                MedicationHelper.validateReminders(
                        addReminder,
                        reminders,
                        repeatEveryNumDays);

        // An empty message means the reminder fields passed; a non-empty one is shown against the
        // component chosen from the outcome's kind.
        final String errorMessage = (String) validationResult.getMessage();

        if (!ObjectUtils.isEmpty(errorMessage)) {
            final DataComponent c;
            // A repeat-interval error goes on the repeat field's input layout and a time error on
            // the add-time button; any other kind is shown with no component.
            if (validationResult.getKind() == MedicationHelper.ReminderField.REMINDER_REPEAT) {
                c = (DataComponent) findView(
                        R.id.pxpatmedicationreminderentryfragment_RepeatEveryNumDays_TextInputLayout);
            } else if (validationResult.getKind() == MedicationHelper.ReminderField.REMINDER_TIME) {
                c = (DataComponent) findView(R.id.pxpatmedicationreminderentryfragment_addtime);
            } else {
                c = ErrorDisplay.NO_COMPONENT;
            }

            c.setErrorText(errorMessage);
            return false;
        }

        // Write permission is checked only when reminders are on, so a user who denied calendar
        // access can still save a medication without reminders.
        if(addReminder
                && (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            ErrorDisplay.showError(getString(R.string.pxpatmedicationentryfragment_permissions_error));
            return false;
        }

        return true;
    }

    /**
     * repeatEveryNumDays is unboxed here, so it must be non-null whenever addReminder is true.
     */
    public void scheduleReminders(final Medication medication, final String medicationName) {
        if (addReminder) {
            MedicationHelper.scheduleReminders(medication.getStartDate(),
                medication.getEndDate(),
                medicationName,
                repeatEveryNumDays.intValue(),
                reminders);
        }
    }

    @Override
    public void onDataChanged(final DataItem component) {
        updateGroupVisibility();
    }

    /**
     * Turning reminders off clears the times and the repeat interval, so hidden values never reach
     * validateEntry or scheduleReminders.
     */
    private void updateGroupVisibility() {
        final PxGroup reminderEntryFields = (PxGroup) findView(
                R.id.pxpatmedicationreminderentryfragment_group);

        if (addReminder) {
            reminderEntryFields.setVisibility(View.VISIBLE);

            // Focus on the repeat every # days field
            findView(R.id.pxpatmedicationreminderentryfragment_RepeatEveryNumDays).requestFocus();

        } else {

            reminders.clear();
            refreshReminderList();
            repeatEveryNumDays = null;
            reminderEntryFields.setVisibility(View.GONE);

        }
    }

    @Override
    public void onItemClicked(final int i) {
        // The existing entry is handed to the picker and changed in place when a time is chosen.
        showTimePicker(reminders.get(i));
    }

    @Override
    public void onItemRemoved(final int i) {
        reminders.remove(i);
        refreshReminderList();
    }

    @Override
    public void onAction(final String actionCommand) {
        if (actionCommand.equals("AddReminder")) {
            final PxButton addReminderButton = (PxButton) findView(
                    R.id.pxpatmedicationreminderentryfragment_addtime);
            // Clears any error text validateEntry set on the button before the picker opens.
            addReminderButton.setErrorText("");
            onAddReminderClicked();
        } else {
            Log.error("Unknown button pressed - actionCommand: " + actionCommand);
        }
    }

    private void onAddReminderClicked() {
        showTimePicker(EventDateTime.now());
    }

    private void showTimePicker(final EventDateTime time) {
        // The chosen hour and minute are set on the given object with seconds and milliseconds
        // zeroed. When editing, time is already in reminders, so add() inserts the same instance
        // again before sortItems and removeDuplicates run.
        final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker view, final int hour, final int minute) {
                time.setTime(
                        hour,
                        minute,
                        0,
                        0);
                reminders.add(time);
                reminders.sortItems();
                reminders.removeDuplicates();
                refreshReminderList();
            }
        };
        final int hour = time.get(Calendar.HOUR_OF_DAY);
        final int minute = time.get(Calendar.MINUTE);
        // The dialog opens at the reminder's current hour and minute in 24-hour view; a new
        // reminder starts at the current time.
        new TimePickerDialog(getContext(), listener, hour, minute, true).show();
    }

    public boolean getAddReminder() {
        return addReminder;
    }

    public void setAddReminder(final boolean addReminder) {
        this.addReminder = addReminder;
    }

    public Long getRepeatEveryNumDays() {
        return repeatEveryNumDays;
    }

    public void setRepeatEveryNumDays(final Long repeatEveryNumDays) {
        this.repeatEveryNumDays = repeatEveryNumDays;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxpatmedicationreminderentryfragment;
    }

    @Override
    public int getTitleId() {
        // Returns -1 rather than a title resource id.
        return -1;
    }
}
