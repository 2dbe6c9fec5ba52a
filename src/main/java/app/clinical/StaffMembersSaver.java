/*
 * When a DatabaseEntry of type 4 exists, the ids are stored at once; otherwise they are wrapped in
 * a job and requeued, and the job's execute stores them the same way later.
 */
package app.clinical;

/** Job which saves the active staff members to the local storage.
 *
 */
public class StaffMembersSaver extends BaseJob {


    private SmartList<String> staffIds = null;


    private StaffMembersSaver(SmartList<String> saveData) {
        this.staffIds = saveData;
    }


    public static void saveStaffMembers(SmartList<String> staffIds) {
        DatabaseEntry entry = DatabaseEntry.getByType(4);

        if (entry != null) {
            ActiveStaffMember.setStaffMembers(staffIds);
        } else {
            StaffMembersSaver job = new StaffMembersSaver(staffIds);
            // The job keeps the same list, so these ids are what execute stores.
            JobQueue.getInstance().requeue(job);
        }
    }


    @Override
    protected int execute() {
        ActiveStaffMember.setStaffMembers(staffIds);

        return 0;
    }


    @Override
    public boolean isSilent() {
        return true;
    }


    @Override
    public String getDescription() {
        return "Saving active staff members";
    }


    @Override
    public int getTaskId() {
        return 310;
    }


}
