package px.mw.android.screen.prefs;

/**
 * A preference that shows a value kept outside its own storage, and reads it again when asked.
 */
public interface PxPreferenceCallback
{
    /**
     * Shows the current stored value again.
     */
    void refresh();
}
