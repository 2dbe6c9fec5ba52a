/*
 * Shows one row for a single online service, given by the accessFlag value, letting the user
 * request or remove that service for the stored patient. refresh must run before any button press,
 * because it stores the patient that sendAccessRequest sends and sets which controls are visible.
 * A button asks for confirmation; the confirmed choice runs sendAccessChange in the background,
 * and only a successful removal updates the patient's services and redraws the row.
 */
package app.clinical;

/**
 * Row to request or remove a given patient service.
 */
class OrganisationAccessRow extends AbstractCompoundWidget {
	/**
	 * -1 until the constructor stores the service flag; the dialog text, refresh and the server
	 * request all read it.
	 */
	private long accessFlag = -1;
	private OnlinePatientAccess patient = null;
	private StyledText statusLabel = null;
	private StyledText disabledLabel = null;
	private TextDisplayable requestButton = null;
	private TextDisplayable removeButton = null;

	/**
	 * Constructor.
	 * @param s Screen
	 * @param service Service type flag.
	 */
	public OrganisationAccessRow(Screen s, long service) {
		super(s);
		accessFlag = service;
		initLayout();
	}

	private void confirmAccessChange(final boolean request) {
		String cancel = Localizer.translateSimple("No");
		String ok = Localizer.translateSimple("Yes");

		final String message;
		final String title = "";

		message = request ?
			Localizer.formatObject(
				"This will send a message to this organisation requesting {0} access. Are you sure you want to do this?",
				OnlinePatientAccess.getServiceName(accessFlag)
			) :

			Localizer.formatObject(
				"This will remove {0} access for this organisation. Are you sure you want to do this?",
				OnlinePatientAccess.getServiceName(accessFlag)
			);

		Dialogs.showLegacyActionDialog(
			new Startable() {
				// Starts the background change with the same request flag the dialog was opened
				// for.
				@Override public void onStart() {
					sendAccessChange(request);
				}

				@Override public void onStop() {}
			},
			title,
			message,
			ok,
			cancel,
			-1
		);
	}

	private boolean sendAccessRequest(boolean enable) {
		ServiceAccessRequest r = new ServiceAccessRequest(patient, accessFlag, enable);
		ServerResponse response = ApiClient.send(r);

		// A null response or a non-zero status returns false with no dialog here, leaving the
		// caller to show its generic error.
		if(response == null || response.getStatus() != 0) {
			return(false);
		}

		// The server's own message is shown here, and because false is returned the caller then
		// also shows its generic error.
		if(!r.isTaskSentSuccessfully()) {
			Dialogs.showLegacyDefault(r.getUserFriendlyMessage());
			return(false);
		}

		return(true);
	}

	@Override
	public boolean onButtonPressed(String action) {
		if (action.equals("Request access")) {
			confirmAccessChange(true);
		} else if (action.equals("Remove access")) {
			confirmAccessChange(false);
		} else {
			return(super.onButtonPressed(action));
		}

		return(true);
	}

	@Override
	protected ActionContainer createLayout(Screen s) {
		LayoutContainer h = s.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		h.setStretchColumn(1);

		statusLabel = s.createBodyText();
		statusLabel.setMaxLines(0); //allow status message to wrap
		h.addAligned(statusLabel, LayoutContainer.Alignment.CENTRED);

		disabledLabel = s.createBodyLabelTx("Disabled by organisation");
		h.addAligned(disabledLabel, LayoutContainer.Alignment.CENTRED);

		h.setEndGap(Spacing.MEDIUM_SMALL);
		requestButton = s.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Request access");
		h.addAligned(requestButton, LayoutContainer.Alignment.CENTRED);

		removeButton = s.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Remove access");
		h.addAligned(removeButton, LayoutContainer.Alignment.CENTRED);

		return(h);
	}

	/**
	 * Refresh with block of access flags.
	 * @param data patient data.
	 */
	public void refresh(OnlinePatientAccess data) {
		patient = data;

		// Three states: a disabled service shows only the disabled label; enabled without the
		// service shows Request access; enabled with it shows Remove access plus any cutoff date
		// in the status.
		boolean enabled = data.isServiceEnabled(accessFlag);
		boolean hasService = data.hasService(accessFlag);

		disabledLabel.setVisible(!enabled);
		requestButton.setVisible(enabled && !hasService);
		removeButton.setVisible(enabled && hasService);

		String status = OnlinePatientAccess.getServiceName(accessFlag);
		if (enabled && hasService) {
			DateTime cutOff = DateTime.blank();
			// Only flag values 1 and 128 read a cutoff date; other flags keep the blank date and
			// show just the service name.
			if (accessFlag == 1L) {
				cutOff = data.getFullCutoff();
			} else if (accessFlag == 128L) {
				cutOff = data.getCodedCutoff();
			}

			// With a date the status becomes two lines, the service name and then "(from <date>)".
			if (!DateTime.isNullOrBlank(cutOff)) {
				status = Localizer.formatTwoObjectsInContext(
					"{0}\n(from {1})",
					"Description of online service access when there is a date limit on how much you can see. '{name of online service} (date you can see the record from)}', e.g. 'Record Access (from 01 Jun 2019)'",
					status,
					cutOff
				);
			}
		}
		statusLabel.setText(status);
	}

	public void sendAccessChange(final boolean request) {
		BackgroundTasks.execute(
			new Provider<Boolean>() {
				@Override
				public Boolean get() {
					if (sendAccessRequest(request)) {
						// Only a successful removal returns true; a successfully sent request
						// returns false, so the row is left unchanged.
						if (!request) {
							Dialogs.showLegacyMessage("Access removed successfully. This will take effect when the patient is refreshed.");
							return(true);
						} else {
							Dialogs.showLegacyMessage("Request sent successfully.");
							return(false);
						}
					} else {
						Dialogs.showLegacyLocalizedKeyed("There was an error amending access at this unit. Please make sure you are online and try again.");
						return(false);
					}
				}
			},
			new Consumer<Boolean>() {
				@Override
				public void accept(Boolean result) {
					if(result) {
						// Marks the service off locally and redraws, so Remove access gives way to
						// Request access while the service stays enabled.
						patient.updateServices(accessFlag, false);
						refresh(patient);
					}
				}
			},
			"Sending request service access task"
		);
	}
}
