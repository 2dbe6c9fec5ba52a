/*
 * Uploads locally stored offline logins (entity type 97) to the server in batches of 20, and
 * deletes each batch locally once the server accepts it. execute stops at the first rejected batch
 * and returns 1. That batch and later ones stay stored, while batches already sent stay deleted.
 */
package app.clinical;

import java.util.ArrayList;

public class OfflineLoginSaveTask extends BaseJob {
    private boolean saveLogin(SmartList<OfflineLogin> array) {
        SaveOfflineLoginsReply ask = new SaveOfflineLoginsReply(array);

        ServerResponse response = ApiClient.send(ask);
        // Both the response status and the reply's own success flag must pass before the logins
        // are deleted.
        if (!ServerResponse.isSuccessful(response) || !ask.isSuccess()) {
            return false;
        }

        DatabaseService db = DatabaseService.getInstance();

        db.deleteAll(array);
        return true;
    }

    @Override
    protected int execute() {

        DatabaseService db = DatabaseService.getInstance();
        SmartList<OfflineLogin> logins = db.getEntitiesOfType(97);


        ArrayList<SmartList<OfflineLogin>> partitions = SmartList.batches(logins,20);
        for (int i=0; i<partitions.size(); i++) {
            SmartList<OfflineLogin> array = partitions.get(i);
            if (!saveLogin(array)) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Saving offline logins");
    }

    @Override
    public boolean isSilent() {
        return true;
    }

    @Override
    public int getTaskId() {
        return 286;
    }

}
