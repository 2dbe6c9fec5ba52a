/*
 * Fetches staff roles with a StaffAtUnitRequest and stores them through DatabaseService. It
 * reports ready only when the approval state is 1. When the response status is non-zero, execute
 * returns 1 and nothing is stored.
 */
package app.clinical;

public class CacheStaffMembersTask extends BaseJob {
    @Override
    public int execute() {
        ServerResponse send = ApiClient.send(new StaffAtUnitRequest(false));
        if (send.getStatus() != 0) {
            return 1;
        }
        SmartList<StaffRole> roles = ((StaffAtReplyHandler) send.getPayload()).getRoles();
        DatabaseService.getInstance().storeStaffRoles(roles);
        return 0;
    }

    @Override
    public String getDescription() {
        return "Caching staff members at prunit";
    }

    @Override
    public boolean isReady() {
        return AppState.getApprovalState() == 1;
    }

    @Override
    public int getTaskId() {
        return 276;
    }
}
