/*
 * A record menu action named "Disable account" that opens DisableAccountPage, offered only while
 * AppState reports that the username has not changed.
 */
package app.clinical;

public final class DisableAccountTask extends RecordAction {

    public DisableAccountTask() {
        setName("Disable account");
    }

    @Override
    protected void performActionImpl() {
        DisableAccountPage.open();
    }

    @Override
    public boolean isAvailable(){
        // Show task option if the username hasn't changed
        return !AppState.hasUsernameChanged();
    }

    @Override
    public String getIdentifier() {
        return "patientrecord_dissent";
    }

    @Override
    public int getActionType() {
        return -1;
    }
}
