/*
 * Callbacks made when a job is added, removed or updated.
 */
package app.clinical;

public interface ChangeListener {
    int onAdded(Job job);

    void onRemoved(Job job);

    void onUpdated(Job job);
}
