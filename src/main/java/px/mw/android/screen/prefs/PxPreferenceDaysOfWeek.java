/*
 * Preference entry that opens a multi-choice dialog of weekday labels, pre-checked from the stored
 * DaysOfWeek. Each tick is applied and saved immediately, without waiting for the dialog to close,
 * and the summary is rebuilt from the updated days.
 */
package px.mw.android.screen.prefs;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import tpp.DaysOfWeek;

public class PxPreferenceDaysOfWeek extends PxAbstractAndroidClickablePreference
        implements DialogInterface.OnMultiChoiceClickListener {

    private DaysOfWeek daysOfWeek;

    protected PxPreferenceDaysOfWeek() {
        super(null, 0);
    }

    @Override
    protected void onClick() {
        String[] labels = DaysOfWeek.dayLabels();
        boolean[] checkedDays = daysOfWeek.checkedDays();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(H());
        dialogBuilder.setMultiChoiceItems(labels, checkedDays, this);
        dialogBuilder.c();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The dialog reports a list position, which dayForIndex converts into the day value that
        // setDay expects.
        int day = DaysOfWeek.dayForIndex(which);
        daysOfWeek.setDay(day, isChecked);

        // Persist the change straight away.
        daysOfWeek.save(34L);

        updateSummary();
    }

    private void updateSummary() {
        a(daysOfWeek.describe());
    }

}
