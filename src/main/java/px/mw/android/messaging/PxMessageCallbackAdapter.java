package px.mw.android.messaging;

import app.clinical.ChangeListener;
import app.clinical.Job;

public class PxMessageCallbackAdapter implements ChangeListener {

    @Override
    public int onAdded(Job item) {
        // Runs the job and returns its result code; updates and removals are ignored.
        return item.runAndRecordResult();
    }

    @Override
    public void onUpdated(Job item) {
    }

    @Override
    public void onRemoved(Job item) {
    }

}
