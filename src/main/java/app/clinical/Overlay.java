package app.clinical;

/**
 * An overlay identified by a key, which can be hidden, shown and cleaned up.
 */
public interface Overlay {
    /**
     * Gets the key for this overlay.
     */
    String getKey();

    /**
     * Hides this overlay.
     */
    void hide();

    /**
     * Shows this overlay.
     */
    void show();

    /**
     * Cleanup operations for this object.
     */
    void cleanup();
}
