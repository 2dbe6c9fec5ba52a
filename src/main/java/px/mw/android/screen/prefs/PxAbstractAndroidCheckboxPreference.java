/*
 * Base for check box preferences whose value lives in storage supplied by the subclass instead of
 * shared preferences. shouldPersist is fixed to false, writes are routed to writeChecked, and
 * reads come from readChecked. refresh reloads the box state from readChecked.
 */
package px.mw.android.screen.prefs;

import androidx.preference.CheckBoxPreference;

public abstract class PxAbstractAndroidCheckboxPreference extends CheckBoxPreference
        implements PxPreferenceCallback {

    protected PxAbstractAndroidCheckboxPreference() {
        super(null, null);
    }

    protected abstract void writeChecked(boolean isChecked);

    protected abstract boolean readChecked();

    @Override
    protected boolean persistBoolean(boolean isChecked) {
        writeChecked(isChecked);

        // Always report that the change was accepted.
        return true;
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultSetByApplication) {
        // The default argument is ignored; the value always comes from readChecked.
        return readChecked();
    }

    @Override
    public void refresh() {
        setChecked(readChecked());
    }

    @Override
    protected final boolean shouldPersist() {
        return false;
    }

}
