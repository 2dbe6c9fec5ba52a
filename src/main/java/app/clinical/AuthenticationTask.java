/*
 * Runs the authentication step of the download sequence. It builds an authentication message from
 * the stored key-store configuration, sends it through ApiClient and maps the reply onto
 * application state. Transport statuses 1 and 2 make execute return 1 with no state change, and
 * every other path returns 0. Reply status 101 stores logon data and picks the user role. Other
 * reply codes set a permanent offline status.
 */
package app.clinical;

import java.util.ArrayList;

public final class AuthenticationTask extends DownloadTask {
    /**
     * Passed to AuthenticateUserMessage.fromStored; it stays false unless the boolean constructor
     * sets it.
     */
    private boolean reauthenticate = false;

    public AuthenticationTask() {
    }

    @Override
    public int execute() {
        AuthenticateUserMessage fromStored = AuthenticateUserMessage.fromStored(AppState.createKeyStoreConfig(), this.reauthenticate);
        fromStored.setName(getName());
        ServerResponse send = ApiClient.send(fromStored);
        int status = send.getStatus();
        // Only transport statuses other than 1 and 2 get past this check. Statuses 3 and 5 return
        // 0 before the payload is cast, so no reply is read or acted on for them.
        if (status != 1 && status != 2) {
            if (status == 3 || status == 5) {
                return 0;
            }
            AuthenticateUserReply authenticateUserReply = (AuthenticateUserReply) send.getPayload();
            int status2 = authenticateUserReply.getStatus();
            if (status2 == 102) {
                AppState.setPermanentOfflineStatus(1);
            } else if (status2 == 109) {
                AppState.setPermanentOfflineStatus(16);
            } else if (status2 == 101) {
                LogonManager.storeLogonData(authenticateUserReply);
                String userName = AppState.getUserName();
                ArrayList organisations2 = authenticateUserReply.getOrganisations();
                int size = organisations2.size();
                // Every organisation whose ODS id equals the user name is passed to setUserRole in
                // list order, so several matches mean several calls.
                for (int i = 0; i < size; i++) {
                    Organisation organisation = (Organisation) organisations2.get(i);
                    if (organisation.getOdsId().equals(userName)) {
                        AppState.setUserRole(organisation);
                    }
                }
            } else if (!(status2 == 104 || status2 == 103)) {
                if (status2 == 105) {
                    AppState.setPermanentOfflineStatus(10);
                } else if (status2 == 106) {
                    AppState.setPermanentOfflineStatus(13);
                } else if (status2 == 107) {
                    AppState.setPermanentOfflineStatus(14);
                } else {
                    AppLogger.logLong("Unexpected status " + status2, status2);
                    AppState.setPermanentOfflineStatus(3);
                }
            } else {
                AppLogger.logInfo("Setting the user permanently offline. Error authenticating against the server.");
                AppState.setPermanentOfflineStatus(3);
            }
            return 0;
        }
        return 1;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Authenticating");
    }

    @Override
    public int getTaskId() {
        return 101;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    public AuthenticationTask(boolean z) {
        this.reauthenticate = z;
    }
}
