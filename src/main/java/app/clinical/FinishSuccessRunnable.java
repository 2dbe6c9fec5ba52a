/*
 * Success callback for the outcome screen: finishes patient editing with true, then passes that
 * result to the stored continuation.
 */
package app.clinical;

class FinishSuccessRunnable implements Runnable {
    OutcomeRecordRunnable outcomeRunnable;

    FinishSuccessRunnable(OutcomeRecordRunnable outcomeRunnable) {
        this.outcomeRunnable = outcomeRunnable;
    }

    @Override
    public void run() {
        Escalation.finishPatient(true, outcomeRunnable.continuation);
    }
}
