/*
 * A confirmation dialog whose positive button does nothing until a countdown, given in seconds by
 * the dialog parameters, runs out. createDialog builds the view, wires the buttons and starts the
 * timer. Each tick writes the remaining seconds to the parameters and the timer label, and on
 * finish the timeout is set to -1, the value the positive button waits for. The negative button
 * and state saving both cancel the timer.
 */
package app.clinical;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;

public final class TimedConfirmationDialog extends ConfirmationDialogFragment {
    /**
     * Assigned by startCountdown inside createDialog; every cancel call dereferences it, so
     * createDialog must have run first.
     */
    private CountDownTimer timerThread = null;

    public TimedConfirmationDialog(QueuedDialog parms) {
        super(parms);
    }

    private void startCountdown(final View layout) {
        // A timeout of 5 gives a 5000 ms timer that ticks every 1000 ms.
        this.timerThread = new CountDownTimer(1000L * getParms().getTimeout(), 1000L) {
            @Override
            public void onTick(long msUntilFinished) {
                // Integer division rounds down, so 4999 ms remaining shows and stores 4.
                long seconds = msUntilFinished / 1000;
                TimedConfirmationDialog.this.getParms().setTimeout(seconds);
                ((PxTextView) layout.findViewById(R.id.pxconfirmationtimeddialog_timer)).setText(String.valueOf(seconds));
            }

            @Override
            public void onFinish() {
                ((PxTextView) layout.findViewById(R.id.pxconfirmationtimeddialog_timer)).setText("");
                // -1 is the marker the positive button checks for.
                TimedConfirmationDialog.this.getParms().setTimeout(-1L);
            }
        }.start();
    }

    /**
     * The listener is attached in onShow because an AlertDialog's buttons exist only once it is
     * shown. Replacing the click listener stops a positive click from closing the dialog by itself
     * before the countdown ends.
     */
    private void attachDismissListener(final AlertDialog dialog) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dInterface) {
                // -1 is DialogInterface.BUTTON_POSITIVE.
                dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The positive button only works once the countdown has finished
                        if (TimedConfirmationDialog.this.getParms().getTimeout() == -1) {
                            TimedConfirmationDialog.this.timerThread.cancel();
                            TimedConfirmationDialog.this.confirmClick(dInterface, -1);
                            TimedConfirmationDialog.this.dismiss();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected Dialog createDialog() {
        Activity activity = getActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        View layout = activity.getLayoutInflater().inflate(R.layout.pxconfirmationtimeddialog, null);
        ((PxTextView) layout.findViewById(R.id.pxconfirmationtimeddialog_message)).setTextFromHtml(getMessage());
        alert.setView(layout);
        alert.setTitle(getTitle());
        alert.setPositiveButton(getPositiveText(), this);
        // Stops the timer before passing the click to the fragment's own handler.
        alert.setNegativeButton(getNegativeText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int which) {
                TimedConfirmationDialog.this.timerThread.cancel();
                TimedConfirmationDialog.this.onClick(dInterface, which);
            }
        });
        AlertDialog dialog = alert.create();
        attachDismissListener(dialog);
        startCountdown(layout);
        return dialog;
    }

    /**
     * Stops the countdown when state is saved; nothing of its own is written to the bundle.
     */
    @Override
    public void saveExtraState(Bundle outState) {
        this.timerThread.cancel();
    }

    /**
     * Forwards to onClick, the same handler the builder registers for the positive button.
     */
    public void confirmClick(DialogInterface arg0, int arg1) {
        onClick(arg0, arg1);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }
}
