package app.clinical;

/**
 * The key press upload as the event timer and the log sender queue it.
 */
public class PressKeySyncTask extends SaveKeyPressAuditTask {

    public PressKeySyncTask(boolean withLogs) {
        super(withLogs);
    }
}
