/*
 * Menu entry that opens an AddReferralOutScreen, shown only in the China environment or in coder
 * mode.
 */
package app.clinical;

public final class ReadingSubmenu extends ScreenMenuItem
{

	public ReadingSubmenu()
	{
		super(false);
	}

	@Override
	public boolean isVisible()
	{
		return AccessRules.isOnlineOrHasPin();
	}

	@Override
	public Screen createScreen()
	{
		return new AddReferralOutScreen();
	}

	@Override
	public int getActionType()
	{
		return 65;
	}

}
