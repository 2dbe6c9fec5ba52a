/*
 * Collects log lines and an optional exception, then sends them as one numbered diagnostic chunk
 * through AppLogger.sendDiagnostics. addEntry accumulates lines and their character total.
 * writeChunk writes a "Chunk k of n" header and adds session, device, memory and error details
 * only for chunk 1, followed by the joined log lines. It pairs that text with buildReport's stack
 * trace and session details, the app version and the stored log text. Setters must run before
 * writeChunk for their values to be sent.
 */
package app.clinical;

/**
 * DiagnosticReport collects log entries and, for the first chunk, session and device details.
 *
 */
public final class DiagnosticReport implements LookupConstants {
    private Throwable exception = null;
    private SmartList<String> entries = new SmartList<>();
    private int charCount = 0;
    private String appVersion = "";
    private String logText = "";

    /**
     * Each section is written only when the platform reports a value above -1, so -1 skips it. For
     * example, 512 and 1024 produce "Memory: 512 MB (1024 MB available)".
     */
    private void appendMemoryInfo(StringBuffer sb) {
        ViewSettings ds = SessionManager.getPlatform();
        int mem = ds.getDefaultIndex();
        if (mem > -1)  {
            int maxMB = ds.getMaxItems();
            sb.append("Memory: ");
            sb.append(mem).append(" MB (").append(maxMB).append(" MB available)");
            sb.append("\r\n");
        }

        int storage = ds.getRowCount();
        if (storage > -1)  {
            int freeStorage = ds.getSelectedIndex();
            sb.append("Storage space: ");
            sb.append(storage).append(" MB (").append(freeStorage).append(" MB available)");
            sb.append("\r\n");
        }
    }

    private void appendSessionInfo(StackTraceLogger prefs, StringBuffer sb) {
        int pom = AppState.getPermanentOfflineStatus();
        // Offline status 4 gets its own warning line. Any other non-zero status is written as a
        // numbered field, and 0 writes nothing.
        if (pom == 4) {
            sb.append("Software is out of date!\n");
        } else if (pom != 0) {
            StringUtils.appendField(sb, "Permanently offline", pom);
        }

        Organisation profile = AppState.getUserProfile();
        String profileName = profile == null ? "Unknown" :profile.getName();

        DateTime sessionStartedAt = AppState.getEncryptedKey();
        String username = AppState.getUsername();

        StringUtils.appendField(sb,"App Mode", AppState.getDeviceSettings().isPatientMode() ? "Patient":"Clinical");


        String deviceOs = AppState.getOsVersion();
        String deviceType = AppState.getOsName();
        String sqlCipherVersion = DatabaseAccess.getCipherKey();

        StringUtils.appendField(sb,"Device type", deviceType);
        StringUtils.appendField(sb,"Device ID", deviceOs);
        StringUtils.appendField(sb,"SQL Cipher Version", sqlCipherVersion);

        // The identity fields need both a logged-in username and a current staff member. With a
        // username but no staff record nothing is written here. Only a missing username writes the
        // not-logged-in line.
        if (username != null) {
            String uniqueId = AppState.getOrCreateUniqueId();
            StaffRole staff = AppState.getCurrentStaffMember();
            if (staff != null) {
                String userName = staff.getPerson().getFullName();
                String orgId = AppState.getPatientId();
                DateTime lastOnline = AppState.getKeyStore().getLastOnline();


                StringUtils.appendField(sb, "Session started", sessionStartedAt);
                StringUtils.appendField(sb, "Staff", userName);
                StringUtils.appendField(sb, "Username", username);
                StringUtils.appendField(sb, "User UID (NhsP)", uniqueId);
                StringUtils.appendField(sb, "Organisation", profileName);
                StringUtils.appendField(sb, "Organisation Id", orgId);
                StringUtils.appendField(sb,"Last Online", ""+lastOnline);
            }
        } else {
            sb.append("USER NOT LOGGED IN\n");
        }


        // Logs, device name, memory and errors follow in this fixed order whether or not a user is
        // logged in.
        prefs.appendLogs(sb);

        sb.append(AppState.getDeviceName());
        sb.append('\n');

        appendMemoryInfo(sb);

        prefs.appendErrors(sb);
    }

    public void addEntry(String entry) {
        // charCount sums the entry lengths without the newlines that getLogText adds. So entries
        // "abc" and "de" count 5, while the joined text is 7 characters.
        charCount += entry.length();
        entries.add(entry);
    }

    public String buildReport() {
        StringBuilder sb = StringBuilders.newBuilder();
        Throwable t = exception;
        if (t != null) {
            // A failure while formatting the trace is caught and noted inline, so the report still
            // goes on to append the session details.
            try {
                AppLogger.appendStackTrace(sb, t);
            } catch (Throwable traceError) {
                String msg = traceError.getMessage();
                sb.append("Error getting throwable details [").append(msg).append("]");
            }
        }
        AppLogger.appendSessionDetails(sb);
        return StringBuilders.toStringAndWipe(sb);
    }

    public String getLogText() {
        StringBuilder sb = new StringBuilder();
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            sb.append(entries.get(i)).append('\n');
        }
        return sb.toString();
    }

    public int getCharCount() {
        return charCount;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Throwable getException() {
        return exception;
    }

    public void setLogText(String logText) {
        this.logText = logText;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setException(Throwable t) {
        this.exception = t;
    }


    public void writeChunk(StackTraceLogger prefs, int n, int chunkNo) {
        StringBuffer sb = new StringBuffer();

        sb.append("Chunk ").append(chunkNo).append(" of ").append(n).append('\n');

        // Only the first chunk carries session info, so a multi-chunk upload describes the session
        // once.
        if (chunkNo == 1) {
            appendSessionInfo(prefs, sb);
        }
        sb.append('\n');

        String log = getLogText();
        sb.append(log);
        String errorReport = buildReport();
        AppLogger.sendDiagnostics(chunkNo, n, sb.toString(), errorReport, appVersion, logText);
    }
}
