/*
 * Batch job that downloads care plan templates through an EntityRequest for table 9, with job ID
 * 209 and priority 10, and runs only when the approval state is 0 and isAirmidEnvironment is
 * false.
 */
package app.clinical;

public final class CarePlanTemplateJob extends BatchProcessor {

    @Override
    public EntityRequest getDataSource() {
        return new EntityRequest(9, true);
    }

    @Override
    public boolean isRunnable() {
        if (AppState.getApprovalState() != 0) {
            return false;
        }

        return !AppState.isAirmidEnvironment();
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Downloading care plan templates");
    }

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public int getJobId() {
        return 209;
    }

    @Override
    public int getTableId() {
        return 9;
    }
}
