/*
 * A menu action, always enabled, that opens the reading entry screen through AddReadingScreen2
 * with no preset code, and reports a fixed identifier and action type.
 */
package app.clinical;

/**
 * An action that opens the add reading screen.
 */
public class AddReadingScreen extends RecordAction {
    public AddReadingScreen() {
        setName("Add Reading");
    }

    @Override
    protected final void performActionImpl() {
        AddReadingScreen2.openForCode(null);
    }

    @Override
    public String getIdentifier() {
        return "pat_add_reading";
    }

    @Override
    public int getActionType() {
        return 24;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
