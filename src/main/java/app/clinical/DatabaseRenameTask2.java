/*
 * Task that runs when started and, for each staff role, asks the record service to rename that
 * role's databases from the old name to the new one. A failed rename is logged, reported and shown
 * to the user in a dialog. The loop then carries on with the remaining roles. Stopping does
 * nothing.
 */
package app.clinical;

public class DatabaseRenameTask2
  implements Startable
{
  private String oldName = "";
  private String newName = "";
  private SmartList<StaffRole> roles = null;
  
  public DatabaseRenameTask2(String oldName, String newName, SmartList<StaffRole> roles)
  {
    this.oldName = oldName;
    this.newName = newName;
    this.roles = roles;
  }
  
  @Override
  public void onStart()
  {
    // The roles list must be non-null here, because its size is read without a check.
    int roleCount = this.roles.size();
    for (int k = 0; k < roleCount; k++)
    {
      String uniqueId = this.roles.get(k).getUniqueId();
      boolean renamed = RecordService.getInstance().renameDatabases(uniqueId, this.oldName, this.newName);
      // The dialog is shown once for each failing role, so several failures show several dialogs.
      if (!renamed)
      {
        AppLogger.logInfo("Failed to rename databases from " + this.oldName + " to " + this.newName + " for role " + uniqueId);
        AppLogger.logInfo("Some files may have been renamed sucessfully, but others have failed");
        AppLogger.logInfo("The databases have been backed up, so any data is recoverable.");
        
        AppLogger.reportMessage("Failed to rename databases");
        Dialogs.showLegacyLocalizedKeyed("There was an error migrating data stored on this device. If you believe any data has been lost, contact your local helpdesk.");
      }
    }
  }
  
  @Override
  public void onStop() {}
}
