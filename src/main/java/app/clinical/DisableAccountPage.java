/*
 * Lets a signed-in patient disable their account, with optional permanent data deletion held as
 * bits of one options mask. The Disable Account action validates the email, builds a confirmation
 * from the mask, then checks connectivity before a background task cancels queued jobs, sends the
 * disable request and reports back. On success the caches and local user data are removed, the
 * stored username is blanked and the app exits from the final dialog. hideFabButton copies the
 * patient's email the first time it runs and needs createLayout to have built the email container
 * first.
 */
package app.clinical;

public class DisableAccountPage extends Screen implements LookupConstants {
	/**
	 * Guards hideFabButton so the email is copied from the patient record only on the first call
	 * and later edits to the field are not overwritten.
	 */
	private boolean initialised = false;
	/** Bitmask of the data deletion options */
	private int deleteOptions = 0;
	/** Email address entered for confirmation */
	private String emailAddress = "";
	
	private LayoutContainer emailContainer = null;
	private TextInputField emailField = null;
	
	public DisableAccountPage() {
		this.setTitleFormatted("Disable account");
	}
	
	/**
	 * Adds one bullet per set bit: bit 0 is own data on own record, bit 1 is other users' data on
	 * own record, bit 2 is own data on other records. For example a mask of 5 gives the disable
	 * line plus the bit 0 and bit 2 lines.
	 */
	private void showConfirmation() {
		String appName = SessionManager.getVersion();
		StringBuilder sb = StringBuilders.newBuilder(); 
		sb.append(Localizer.translateSimple("The following actions are going to be performed:"));
		sb.append("\r\n");
		sb.append(" - ");
		sb.append(Localizer.formatObject("Your {0} account will be disabled", appName));
		if (BitUtils.isBitSet(deleteOptions, 0)) {
			sb.append("\r\n");
			sb.append(" - ");
			sb.append(Localizer.translateSimple("Data you have added to your medical record will be permanently deleted"));
		}
		if (BitUtils.isBitSet(deleteOptions, 1)) {
			sb.append("\r\n");
			sb.append(" - ");
			sb.append(Localizer.formatObject("Data other {0} users have added to your medical record will be permanently deleted", appName));
		}
		if (BitUtils.isBitSet(deleteOptions, 2)) {
			sb.append("\r\n");
			sb.append(" - ");
			sb.append(Localizer.formatObject("Data you have added to other {0} medical record will be permanently deleted", appName));
		}
		sb.append("\r\n\r\n");
		sb.append(Localizer.translateSimple("Are you sure that you want to continue?"));
		String msg = StringBuilders.toStringAndWipe(sb);
		// The Startable handed to this dialog is the only route from this class into
		// checkOnlineThenDisable and the disable itself.
		Dialogs.showLegacyActionDialog(
			new Startable() {
				@Override
				public void onStart() {
					checkOnlineThenDisable();
				}

				@Override
				public void onStop() {}
			}, "", msg, 
			Localizer.translateSimple("Yes"), Localizer.translateSimple("No"),
			-1L
		);
	}
	
	/**
	 * Goes on to performDisable only when the check reports true; when it reports false nothing
	 * further happens and no message is shown from here.
	 */
	private void checkOnlineThenDisable() {
		AppFacade.getController().checkConnectivity(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean result) {
				if (result.booleanValue()) {
					performDisable();
				}
			}
		});
	}
	
	private void performDisable() {
		// Runs through BackgroundTasks.execute, which delivers its result to the consumer below;
		// each false return made after the job queue is touched resumes the queue first, while the
		// true path leaves it because the consumer then ends the app.
		Provider<Boolean> procedure = new Provider<Boolean>() {
			public Boolean get() {
				final ConnectivityMonitor keyStore = AppState.getKeyStore();
				// Checked again here, before anything is changed, so this early false needs no
				// cleanup.
				if (!keyStore.isOnline())
					return false;
				JobQueue jq = JobQueue.getInstance();
				jq.signalAll();
				// Queued jobs of type 109 must all be cancelled before the request goes out; if
				// cancelling fails the queue is resumed and the disable is abandoned.
				if (!JobQueue.cancelAll(jq, jq.getJobsOfType(109))) {
					jq.resume();
					return false;
				}
				Patient patient = Session.getBackgroundPatient();
				FingerprintAuth2.getInstance().enroll();
				// Carries the patient's unique id, the deletion mask and the email address entered
				// on the page.
				DisableAccountRequest request = new DisableAccountRequest(patient.getUniqueId(), deleteOptions, emailAddress);
				// Both a failed send and a sent request that does not report success count as
				// failure, and each resumes the queue.
				if (!ServerResponse.isSuccessful(ApiClient.send(request))) {
					jq.resume();
					return false;
				}
				if (!request.isSuccess()) {
					jq.resume();
					return false;
				}
				return true;
			}
		};
		Consumer<Boolean> consumer = new Consumer<Boolean>() {
			@Override
			public void accept(Boolean result) {
				if (result.booleanValue()) {
					// Read before any cleanup so the same name is used for deleting local data
					// even after the platform username is set to empty below.
					String disabledUsername = AppState.getUsername();										
					SessionManager.clearCaches(true, true);
					Boolean deleteSuccess = DatabaseService.getInstance().deleteUserData(disabledUsername);
					SessionManager.getPlatform().setUsername("");
					String msg;
					String appName = SessionManager.getVersion();
					// A failed local deletion still leaves the account disabled; the message then
					// asks the user to uninstall instead.
					if (deleteSuccess.booleanValue()) {
						msg = Localizer.formatObject("Your account was disabled successfully. {0} will now close.", appName);
					} else {
						msg = Localizer.formatObject("Your account was disabled, but there was an error deleting the data from this device. Please uninstall {0} to complete the process.", appName);
					}
					// The app exits only from this dialog's runnable, so the outcome message comes
					// before the exit.
					Dialogs.showLegacyRunnableDialog(msg, "Account disabling complete", new Runnable() {
						public void run() {
							SessionManager.getPlatform().exitApp();
						}}
					);
				} else {
					Dialogs.showLegacyLocalizedKeyed("Failed to disable account. Please check that you are online and try again.");
				}
			}
		};
		BackgroundTasks.execute(procedure, consumer, "Disabling acount...");
	}
	
	public static void open() {
		ScreenRouter.openScreen(new DisableAccountPage());
	}
	
	@Override
	public void hideFabButton() {
		super.hideFabButton();
		if (!initialised) {
			final Patient myself = Session.getBackgroundPatient();
			emailAddress = myself.getEmail();
			emailContainer.setVisible(StringUtils.isNotBlank(emailAddress));
			initialised = true;
		}
	}
	/**
	 * Convenience method for unpacking bitmask - read through its source property
	 */
	public boolean getDeleteMyDataOnMyRecord() {
		return BitUtils.isBitSet(deleteOptions, 0);
	}
	/**
	  * Convenience method for unpacking bitmask - read through its source property
	 */
	public boolean getDeleteMyDataOnOtherRecords() {
		return BitUtils.isBitSet(deleteOptions, 2);
	}
	/**
	  * Convenience method for unpacking bitmask - read through its source property
	 */
	public boolean getDeleteOtherDataOnMyRecord() {
		return BitUtils.isBitSet(deleteOptions, 1);
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	protected boolean isValid() {
		// Uses the non-short-circuit & so the email validator always runs, with emailField as its
		// error view, even when the base checks already failed.
		return super.isValid() & AccountRequests.validateEmail(FieldValidator.create(emailAddress, emailField), true);
	}

	@Override
	public boolean handleUnknownAction(String actionId) {
		// These ids are the same strings given to the buttons in createLayout; a known id returns
		// true even when validation fails, so the action still counts as handled.
		if (actionId.equals("Disable Account")) {
			if (isValid()) {
				showConfirmation();
			}
			return true;
		}
		if (actionId.equals("Cancel")) {
			popOrFinish();
			return true;
		}
		return false;
	}
	
	/**
	 * Each setter changes one bit of deleteOptions; the bit numbers must match the getters above
	 * and the checks in showConfirmation.
	 */
	public void setDeleteMyDataOnMyRecord(boolean value) {
		deleteOptions = BitUtils.setIntBit(deleteOptions, 0, value);
	}
	
	public void setDeleteMyDataOnOtherRecords(boolean value) {
		deleteOptions = BitUtils.setIntBit(deleteOptions, 2, value);
	}
	
	public void setDeleteOtherDataOnMyRecord(boolean value) {
		deleteOptions = BitUtils.setIntBit(deleteOptions, 1, value);
	}

	public void setEmailAddress(String value) {
		this.emailAddress = value;
	}
	
	/**
	 * Only the DeleteMyDataOnMyRecord property gets a control here, so bits 1 and 2 change only
	 * through their setters.
	 */
	@Override
	public ViewItem createLayout() {
		String appName = SessionManager.getVersion();
		LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
		LayoutContainer detailsLayout = createHorizontalPanel(vertical);
		detailsLayout.setItemGap(Spacing.MEDIUM_SMALL);
		StyledText explanation = createTextLines(Localizer.formatObject("This will disable your {0} account. Any data you have added to your own medical record will be inaccessible to organisations that care for you, and you can choose to permanently delete this data using the options below. All data for this account will be deleted from the local device.\n\nYou can restart your account by logging back in to {0} at any time, at which point any data that was not permanently deleted will be accessible again.", appName), 0);
		detailsLayout.addChild(explanation);
		final LabelledView deleteMyDataOnMyRecord = createFormattedLabel("Permanently delete data that I have added to my medical record");
		deleteMyDataOnMyRecord.setSourceProperty("DeleteMyDataOnMyRecord");
		detailsLayout.addChild(deleteMyDataOnMyRecord);
		// Kept in a field so hideFabButton can hide the whole email section, explanation and field
		// together.
		emailContainer = createHorizontalPanel(vertical);
		detailsLayout.addChild(emailContainer);
		StyledText info = createTextLines(Localizer.formatObject("Please enter an email address. This will not be stored by {0}, and will only be used to send confirmation that your account has been disabled.", appName), 0);
		emailContainer.addChild(info);
		emailField = createToggleTx(false, "Email address");
		emailField.setSourceProperty("EmailAddress");
		emailContainer.addChild(emailField);
		TextDisplayable disableButton = createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Disable Account");
		detailsLayout.addChild(disableButton);
		TextDisplayable cancelButton = createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Cancel");
		detailsLayout.addChild(cancelButton);
		return detailsLayout;
	}

	/**
	 * The page has no data to refresh and no toolbar buttons.
	 */
	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public void onRefreshResult(Object data) {}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	protected SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}
}
