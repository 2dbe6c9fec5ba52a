/*
 * Shows one notification about a patient record: a header with an icon and the date, an HTML body
 * and, in mode 3, Retrieve Patient and Delete Patient buttons. showRecord must be called before
 * either button is pressed, because both actions read the patient uid from the stored
 * notification. Both actions refuse to run while a foreground patient is open and show a message
 * instead.
 */
package app.clinical;

public class PatientRecordScreen extends AbstractCompoundWidget
{
	private IconWidget notificationLabel;
	private TextDisplayable retrieveButton;
	private TextDisplayable deleteButton;
	private Notification2 notification = null;
	private int mode = -1;
	private AdapterWidget htmlText = null;
	private StyledText summaryLabel = null;

	public PatientRecordScreen(Screen screen, int patientRecordMode)
	{
		super(screen);
		mode = patientRecordMode;
		initLayout();
	}

	private void confirmDelete()
	{
		if(Session.getForegroundPatient() != null)
		{
			Dialogs.showLegacyShort("You cannot do this while you are viewing a patient record.");
		}
		else
		{
			String uid = notification.getPatientUid();
			// A null result means the record is no longer on the device, so there is nothing to
			// delete.
			final ClinicalNode patient = (ClinicalNode) RecordService.getInstance().findEntity(0, uid);
			if (patient == null)
			{
				Dialogs.showLegacyShort("This patient record has already been deleted from this device.");
			}
			else
			{
				// Deletion happens only when the user confirms, in onStart, which deletes the
				// record and then finishes the notification; onStop does nothing.
				Dialogs.showLegacyFormattedAction(new Startable()
				{
					@Override
					public void onStart()
					{
						patient.deleteAndRun(null);
						notification.finish();
					}

					@Override
					public void onStop()
					{
						// Unused.
					}
				}, "", "Are you sure you want to delete this patient record from your device?\n\n" +
					"Any data not already uploaded or manually re-entered into SystmOne will be lost",
                  null, "Delete", "Cancel", -1L);
			}
		}
	}

	private void retrieveRecord()
	{
		if(Session.getForegroundPatient() != null)
		{
			Dialogs.showLegacyShort("You cannot retrieve another patient as you are already viewing a patient record.");
		}
		else
		{
			Session.retrieveForCurrentMode(notification.getPatientUid());
		}
	}

	@Override
	public boolean onButtonPressed(String actionCommand)
	{
		// The command strings match the button labels created in createLayout; any other command
		// is logged and returns false.
		if (actionCommand.equals("Retrieve Patient"))
		{
			retrieveRecord();
		}
		else if(actionCommand.equals("Delete Patient"))
		{
			confirmDelete();
		}
		else
		{
			Logger.logWarning("Unknown action command: " + actionCommand);
			return false;
		}
		return true;
	}

	@Override
	protected ActionContainer createLayout(Screen screen)
	{
		LayoutContainer t = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
		t.setPadding(Spacing.SMALL, Spacing.SMALL, Spacing.NONE, Spacing.TINY);
		t.setItemGap(Spacing.MEDIUM_SMALL);

		// Header
		LayoutContainer headerPanel = t.addChild(screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));
		IconWidget icon = screen.createImageButton("notification", IconWidget.IconSize.SMALL, IconWidget.IconColour.PRIMARY);
		notificationLabel = headerPanel.addAligned(icon, LayoutContainer.Alignment.CENTRED);
		summaryLabel = headerPanel.addAligned(screen.createBodyText(), LayoutContainer.Alignment.CENTRED);
		summaryLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);

		// Content Panel
		LayoutContainer contentPanel = t.addChild(screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL));
		htmlText = contentPanel.addChild(screen.createHtmlWidget());

		// Buttons
		if (mode == 3)
		{
			LayoutContainer buttonPanel = contentPanel.addChild(screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));
			retrieveButton = buttonPanel.addChild(screen.createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Retrieve Patient"));
			deleteButton = buttonPanel.addChild(screen.createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Delete Patient"));
		}
		return t;
	}

	public void showRecord(Dated record)
	{
		// The cast requires a Notification2 and throws ClassCastException for any other Dated
		// record.
		notification = (Notification2)record;
		String date = record.getDate().toString();
		summaryLabel.setText(date);
		// The display name is passed through HtmlEntities.encodeForDisplay before it is set as
		// HTML.
		String html = HtmlEntities.encodeForDisplay(record.getDisplayName(), false);
		htmlText.setHtml(html);
	}
}
