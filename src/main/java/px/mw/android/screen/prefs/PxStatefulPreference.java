package px.mw.android.screen.prefs;

import android.os.Parcelable;

/**
 * A preference whose state the settings fragment saves, restores and refreshes by its position in
 * the screen.
 */
public interface PxStatefulPreference
{
    /**
     * Restore any state saved previously by saveState
     */
    void restoreState(Parcelable savedState);
    
    /**
     * Save the current state.
     * @return null if no state saved.
     */
    Parcelable saveState();
    
    void refreshState();
}
