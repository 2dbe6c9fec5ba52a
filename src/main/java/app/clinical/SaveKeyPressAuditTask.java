package app.clinical;

/**
 * Uploads the key presses that EventLogger has saved (entities of type 39) in one
 * SaveAuditKeyPresses message and deletes them once the server has them. The reply says whether
 * key press auditing is on, which switches EventLogger's logging. A sync sent with the logs goes
 * ahead of the other jobs.
 */
public class SaveKeyPressAuditTask extends UploadTask {

    private boolean withLogs = false;

    public SaveKeyPressAuditTask() {
    }

    public SaveKeyPressAuditTask(boolean withLogs) {
        this.withLogs = withLogs;
    }

    @Override
    public int run() {
        // Holding EventLogger's lock keeps its flush from saving new presses while these are read
        // and deleted.
        synchronized (EventLogger.getLock()) {
            SmartList<AuditKeyEvent> events = DatabaseService.getInstance().loadAllOfType(39);
            SaveAuditKeyPressesRequest request = new SaveAuditKeyPressesRequest(events, "" + AppState.getClock().getId());
            request.setName(getJobUniqueId());
            ServerResponse response = ApiClient.send(request);

            int status = response.getStatus();
            if (status == 0) {
                for (int i = 0; i < events.size(); i++) {
                    DatabaseService.getInstance().deleteStorable(events.get(i));
                }
                CheckKeyPressesReply reply = (CheckKeyPressesReply) response.getPayload();
                EventLogger.setLoggingEnabled(reply.getKeyPressAuditsEnabled());
            } else if (status != 4 && status != 5) {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public boolean isPriority() {
        return withLogs;
    }

    @Override
    public void writeFields(XmlTag tag) {
        tag.setYesFlag("WithLogs", withLogs);
    }

    @Override
    public void readFields(XmlTag tag) {
        withLogs = tag.getBooleanAttr("WithLogs");
    }

    @Override
    public String getDescription() {
        return "Saving key presses";
    }

    @Override
    public int getJobType() {
        return 115;
    }
}
