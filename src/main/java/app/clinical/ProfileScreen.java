/*
 * Menu entry that opens ProfileScreen2 under the identifier "patientrecord_profile" with action
 * type 16.
 */
package app.clinical;

public class ProfileScreen extends ScreenMenuItem
{
	public ProfileScreen()
	{
		super(true);
		setName("Profile");
	}

	@Override public Screen createScreen()
	{
		return new ProfileScreen2();
	}

	@Override public String getIdentifier()
	{
		return "patientrecord_profile";
	}

	@Override public int getActionType()
	{
		return 16;
	}
}
