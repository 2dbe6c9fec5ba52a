package app.clinical;

/**
 * Two lifecycle callbacks, onStart and onStop, with no call order declared here.
 */
public interface Startable {
    void onStart();

    void onStop();
}
