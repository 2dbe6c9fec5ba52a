/*
 * Runs once the patient has been retrieved. It opens the escalation outcome screen with success
 * and failure callbacks, which finish patient editing with true or false and then pass that result
 * to continuation.
 */
package app.clinical;

class OutcomeRecordRunnable implements Runnable {
    final Escalation escalation;
    final Consumer<Boolean> continuation;

    OutcomeRecordRunnable(Escalation escalation, Consumer<Boolean> continuation) {
        this.escalation = escalation;
        this.continuation = continuation;
    }

    @Override
    public void run() {
        Runnable onSuccess = new FinishSuccessRunnable(this);
        Runnable onFailure = new FinishFailureRunnable(this);
        AppFacade.openEscalationOutcome(escalation, onSuccess, onFailure);
    }
}
