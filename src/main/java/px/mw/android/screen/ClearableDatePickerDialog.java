/*
 * Date picker dialog that can add a neutral Clear button, which reports a cleared date to the same
 * listener as a normal pick.
 */
package px.mw.android.screen;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;

public class ClearableDatePickerDialog extends DatePickerDialog {

    /**
     * Set only when the Clear button is shown, the only case in which this dialog adds a
     * BUTTON_NEUTRAL for onClick to receive.
     */
    private OnDateSetListener listener = null;

    public ClearableDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean showClearButton) {
        super(context, callBack, year, monthOfYear, dayOfMonth);

        if(showClearButton) {
            this.listener = callBack;
            setButton(DatePickerDialog.BUTTON_NEUTRAL, PxApplication.getStringById(R.string.pxspinner_clear), this);
        }
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        if(which == DatePickerDialog.BUTTON_NEUTRAL) {
            DatePicker datePicker = getDatePicker();
            datePicker.clearFocus();
            // -1 for year, month and day tells the listener the date was cleared
            listener.onDateSet(datePicker, -1, -1, -1);
        }
        // Still runs after a clear, so the dialog goes on to handle the button the way it normally
        // would.
        super.onClick(dialog, which);
    }
}
