/*
 * Menu entry that opens the change-password screen, offered only when a local user file exists and
 * the permanent offline status is not 1.
 */
package app.clinical;

public class ChangePasswordScreen2 extends ScreenMenuItem
{
	public ChangePasswordScreen2()
	{
		super(false);
		setName("Change password");
	}

	@Override public boolean isAvailable()
	{
		return LogonManager2.hasLocalUserFile() && AppState.getPermanentOfflineStatus() != 1;
	}
	
	@Override public Screen createScreen()
	{
		return new ChangePasswordScreen();
	}

	@Override public String getIdentifier()
	{
		return "";
	}

	@Override public int getActionType()
	{
		return -1;
	}
}
