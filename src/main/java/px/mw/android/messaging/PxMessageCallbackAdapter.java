package px.mw.android.messaging;

import app.clinical.ChangeListener;
import app.clinical.Job;

public class PxMessageCallbackAdapter implements ChangeListener {

    @Override
    public int onAdded(Job item) {
        // Returns the job's id; updates and removals are ignored.
        return item.getId();
    }

    @Override
    public void onUpdated(Job item) {
    }

    @Override
    public void onRemoved(Job item) {
    }

}
