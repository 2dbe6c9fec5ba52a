package app.clinical;

/**
 * This class will display a notice to the user if it should become necessary to
 * go into (and remain) offline mode
 * 
 * 
 */
public class OfflineStatusListener implements ConnectivityListener {

	private void showCriticalUpdate() {
		UpdateAvailableScreen
						.showCriticalUpdateDialog(new Startable() {

					@Override
					public void onStop() {
					}

					@Override
					public void onStart() {
						// Update: the platform downloads the update and hands it to the installer.
						SessionManager.setExpanded(false);
					}
				});
	}

	@Override
	public void gonePermanentlyOffline() {
		// The error listener is removed only when isOnlineOrBrigid holds.
		if (AppState.isOnlineOrBrigid())
			NotificationDispatcher
							.removeListener(IssueSink.IssueLevel.ERROR);
		int status = AppState.getPermanentOfflineStatus();
		String msg = AppState.getErrorMessage(status);
		// A message is shown only when it is non-blank and the status is recoverable. Displayable
		// statuses use the plain form, the rest use the keyed form.
		if (StringUtils.isBlank(msg) == false) {
			if (AppState.isRecoverableStatus(status)) {
				if (AppState.isDisplayableStatus(status))
					Dialogs.showLegacyDefault(msg);
				else
					Dialogs.showLegacyDefaultKeyed(msg);
			}
		}
		String platform = AppState.getOsName();
		// Status 4 offers the critical update only on platforms other than Windows and only when a
		// user name is set.
		if (status == 4) {
			if (!platform.equals("Windows")) {
				if (!StringUtils.isBlank(AppState.getUsername()))
					showCriticalUpdate();
			}
		}
	}

	@Override
	public void goneOnline() {
	}

	@Override
	public void goneOffline() {

		if (AppState.isOnlineOrBrigid())
			NotificationDispatcher
							.removeListener(IssueSink.IssueLevel.WARNING);
	}
}
