/*
 * Failure callback for the outcome screen: finishes patient editing with false, then passes that
 * result to the stored continuation.
 */
package app.clinical;

class FinishFailureRunnable implements Runnable {
    OutcomeRecordRunnable outcomeRunnable;

    FinishFailureRunnable(OutcomeRecordRunnable outcomeRunnable) {
        this.outcomeRunnable = outcomeRunnable;
    }

    @Override
    public void run() {
        Escalation.finishPatient(false, outcomeRunnable.continuation);
    }
}
