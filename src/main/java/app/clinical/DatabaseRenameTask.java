/*
 * Renames stored databases from one name to another for each staff role when started; the
 * constructor supplies the names and roles, and onStart does the work.
 */
package app.clinical;

	/**
	 * Rename the databases
	 */
class DatabaseRenameTask implements Startable {

	private String fromName = "";

	private String toName = "";

	private SmartList<StaffRole> roles = null;

	public DatabaseRenameTask (final String from, String to, SmartList<StaffRole> userRoles) {
		fromName = from;
		toName = to;
		roles = userRoles;
	}

	@Override
	public void onStart () {

		// A failed rename for one role is logged, reported and shown to the user, then the loop
		// goes on to the next role; an empty list renames nothing.
		for (int i = 0; i < roles.size(); i++) {

			StaffRole r = roles.get(i);

			String id = r.getUniqueId();

			if (! (DatabaseService.getInstance().renameDatabases(id, fromName, toName))) {

				AppLogger.logInfo("Failed to rename databases from " + fromName + " to " + toName + " for role " + id );
				AppLogger.logInfo("Some files may have been renamed sucessfully, but others have failed");
				AppLogger.logInfo("The databases have been backed up, so any data is recoverable.");

				AppLogger.reportMessage("Failed to rename databases");

				Dialogs.showLegacyLocalizedKeyed("There was an error migrating data stored on this device. If you believe any data has been lost, contact your local helpdesk.");
			}
		}
	}

	@Override
	public void onStop () {
	}
}
