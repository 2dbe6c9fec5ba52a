/*
 * Downloads the user's access rights and saves them locally. execute sends a request named after
 * the job id, and on a zero reply status it passes the payload's map of right ids to flags to
 * AccessRight.saveRights. The task runs silently, and only when AppState.isOnlineOrBrigid holds.
 */
package app.clinical;

public final class AccessRightsDownloadTask extends DownloadTask {

    @Override
    public int execute() {
        XmlMessage message = new UserAccessRightsRequest();
        message.setName(getJobUniqueId());
        ServerResponse reply = ApiClient.send(message);
        if (reply.getStatus() != 0) {
            return 1;
        }
        AccessRightsReplyParser arRep = (AccessRightsReplyParser) reply.getPayload();
        java.util.HashMap<Integer, Boolean> rights = arRep.getAccessRights();
        AccessRight.saveRights(rights);
        return 0;
    }

    @Override
    public String getUniqueId() {
        // identityHashCode gives each instance its own id string.
        return ""+System.identityHashCode(this);
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Downloading access rights");
    }

    @Override
    public boolean shouldRun() {
        return AppState.isOnlineOrBrigid();
    }

    @Override
    public boolean isSilent() {
        return true;
    }

    @Override
    public int getTaskId() {
        return 208;
    }
}
