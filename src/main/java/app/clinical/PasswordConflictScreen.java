/*
 * Lets the user enter their current and new password after a password check has failed, then runs
 * the change off the UI thread. The "Resolve conflict" command builds a validator for each field
 * and runs PasswordChanger.changePassword in a background task. The result comes back to a
 * consumer that reports success.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;

public class PasswordConflictScreen extends Screen
{
	private PasswordField	currentPasswordField	= null;
	private PasswordField	newPasswordField		= null;

	public PasswordConflictScreen()
	{
		setTitleFormatted("Resolve password conflict");
	}

	@Override
	public ViewItem createLayout()
	{
		LayoutContainer panel = createHorizontalPanel(Orientation.VERTICAL);
		panel.setItemGap(Spacing.MEDIUM);
		panel.addChild(createTextWithLines(
				"There has been a problem validating your password. This usually means your password " +
					"has been changed on another device.In order to go back online and upload data, " +
					"please enter your current password and your new password." , 0));
		
		currentPasswordField = createPasswordFieldTx("Current password");
		panel.addChild(currentPasswordField);
		
		newPasswordField = createPasswordFieldTx("New password");
		panel.addChild(newPasswordField);
		
		panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Resolve conflict"));

		return panel;
	}

	@Override
	public Object fetchRefreshData()
	{
		return null;
	}

	@Override
	public boolean getRefreshable()
	{
		return false;
	}

	@Override
	public void onRefreshResult(Object data)
	{

	}

	@Override
	public boolean handleUnknownAction(final String cmd)
	{
		if(cmd.equals("Resolve conflict"))
		{		
			// The validators are built before the background task starts, so the field contents
			// are read on the calling thread. Each validator is built from its field's password
			// and the field itself.
			final FieldValidator currentPasswordValidator = FieldValidator.create(currentPasswordField.getPassword(), currentPasswordField);
			final FieldValidator newPasswordValidator = FieldValidator.create(newPasswordField.getPassword(), newPasswordField);
			
			BackgroundTasks.execute(new Provider<Boolean>()
			{
				@Override
				public Boolean get()
				{
					FieldValidator username = Dialogs.wrapWithErrorSink(new char[0]);
					// No username is given: the username argument wraps an empty char array, and
					// the two trailing char arrays are empty too.
					return PasswordChanger.changePassword("Resolve password conflict", null, currentPasswordValidator, newPasswordValidator, username, new char[0], new char[0], false);
				}
			}, new Consumer<Boolean>()
			{
				@Override
				public void accept(Boolean result)
				{
					// Only a true result is reported; a false result shows nothing here.
					if(result)
					{
						showErrorDialog("Success", "The password conflict has been resolved.");
					}
				}
			}, "Resolving password conflict");
			
			return true;
		}
		return false;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		return null;
	}

}
