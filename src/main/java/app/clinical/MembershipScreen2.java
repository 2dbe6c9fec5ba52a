/*
 * Menu item that builds a MembershipsScreen2 on demand and is available in the China environment
 * or whenever a username is present.
 */
package app.clinical;

public class MembershipScreen2 extends ScreenMenuItem 
{

	public MembershipScreen2() {
		
		super(true);
		setName("Memberships");
		
	}

	@Override
	public boolean isAvailable() {
		return AppState.isChinaEnvironment() || AppState.hasUsername(); 
	}

	@Override
	public Screen createScreen() {
		return new MembershipsScreen2();
	}

	@Override
	public String actionKey() {
		return "patientrecord_membership";
	}

	@Override
	public int getActionType() {
		return 37;
	}

}
