/*
 * Table-refresh job that downloads entities scoped to the current staff member's user id. It needs
 * approval unless the approval state is 1, and its online requirement comes from AppState.
 */
package app.clinical;

public final class StaffDataDownloadTask<T extends BaseEntity & PatientSession> extends IndexedRefreshTable<T> {

    @Override
    public EntityRequest getDataSource() {
        // A current staff member must exist when the source is requested.
        String userUniqueId = AppState.getCurrentStaffMember().getUserUniqueId();
        return new StaffScopedRequest(userUniqueId);
    }

    @Override
    public boolean isApprovalRequired() {
        return AppState.getApprovalState() != 1;
    }

    @Override
    public String getDescription() {
        return Localizer.translateSimple("Downloading staff data");
    }

    @Override
    public boolean requiresOnline() {
        return AppState.isOnlineOrBrigid();
    }

    @Override
    public int getJobType() {
        return 205;
    }

    @Override
    public int getPriority() {
        return 13;
    }
}
