/*
 * Menu item that opens the link-account screen. It is enabled only when the background patient has
 * sharing enabled and the username has not changed.
 */
package app.clinical;

/** Opens the screen to link an account. */
public class LinkAccountAction extends ScreenMenuItem {

	public LinkAccountAction () {
		super(true);
		setName("Link Account");
	}

	public boolean isEnabled () {
		Patient patient = Session.getBackgroundPatient();
		return patient.isSharingEnabled() && !AppState.hasUsernameChanged();
	}

	public Screen createScreen () {
		return new LinkAccountScreen();
	}

	public String getActionId () {
		return "link_account";
	}

	public int getActionType () {
		return 58;
	}
}
