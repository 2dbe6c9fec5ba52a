/*
 * A blocking, cancellable download job that sends a CompleteLogonRequest for the current staff
 * member's role and patient, then turns the reply status into local state. A transport failure or
 * a missing payload makes execute return 1. Otherwise each reply status enforces smart-card-only
 * mode, disables the user or organisation, sets a permanent offline status, or throws, and execute
 * returns 0.
 */
package app.clinical;

/**
 * Job which completes the logon with the server.
 */
public final class CompleteLogonJob extends DownloadTask implements LookupConstants {

    /**
     * Pending offline data takes priority, so the switch below is skipped entirely while any
     * exists.
     */
    public static void enforceSmartCardLogon() {
        if (AppState.hasPendingOfflineData()) {
            return;
        }

        // Smart card use is forced but the settings are not valid, so only smart card logons are allowed from now on.
        if (AppState.getUserProfile().hasPreference("ForceSmartCardUse") &&
                !AppState.isSettingsValid()) {
            AppState.setPermanentlyOfflineSmartCard();
        }
    }

    @Override
    public int execute() {
        System.out.println("Running complete logon job");

        StaffRole user = AppState.getCurrentStaffMember();
        CompleteLogonRequest completeLogonReq = new CompleteLogonRequest(user.getRoleId(), AppState.getPatientId());
        completeLogonReq.setName(getName());
        completeLogonReq.setAppId(SessionManager.getProductName());

        ServerResponse completeLogonResponse = ApiClient.send(completeLogonReq);

        // A non-zero transport status means there is no usable reply, so the job returns 1 before
        // it reads the payload.
        if (completeLogonResponse.getStatus() != 0) {
            return 1;
        }

        LogonReplyHandler completeLogonHandler = (LogonReplyHandler) completeLogonResponse.getPayload();
        if (completeLogonHandler == null) {
            AppLogger.logInfo("Got null completeLogonHandler: completeLogonResponse.getStatusCode() = "
                    + completeLogonResponse.getStatus());
            return 1;
        }

        int completeLogonStatusCode = completeLogonHandler.getStatus();

        // Status 101 may switch to smart card mode. 106 and 105 set offline status 2 and save the
        // user as disabled or the organisation as not live. 107 aborts by throwing. 103, 102 and
        // 104 map to offline statuses 3, 6 and 11, and any other code is reported and treated like
        // 103.
        if (completeLogonStatusCode == 101) {
            enforceSmartCardLogon();
        } else if (completeLogonStatusCode == 106) {
            AppState.setPermanentOfflineStatus(2);
            user.setEnabled(false);
            DatabaseService.getInstance().saveStorable(user);
        } else if (completeLogonStatusCode == 105) {
            AppState.setPermanentOfflineStatus(2);
            Organisation org = AppState.getUserProfile();
            org.setLive(false);
            DatabaseService.getInstance().saveStorable(org);
        } else if (completeLogonStatusCode == 107) {
            throw new RuntimeException("Device killed.");
        } else if (completeLogonStatusCode == 103) {
            AppLogger.reportMessage(
                    "General log on failure. This could be related to a prunit mismatch as in 869344.");
            AppState.setPermanentOfflineStatus(3);
        } else if (completeLogonStatusCode == 102) {
            AppState.setPermanentOfflineStatus(6);
        } else if (completeLogonStatusCode == 104) {
            AppState.setPermanentOfflineStatus(11);
        } else {
            AppLogger.reportMessage("Unexpected logon status: " + completeLogonStatusCode);
            AppState.setPermanentOfflineStatus(3);
        }

        return 0;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Completing logon");
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public int getJobType() {
        return 102;
    }
}
