/*
 * Menu entry that is offered only when ChangePharmacyScreen reports a visible organisation, and
 * opens a ChangePharmacyScreen for the organisation returned by
 * getVisibleOrganisationEnabledForEtp.
 */
package app.clinical;

public final class PharmacyFeature extends ScreenMenuItem {

	public PharmacyFeature() {
		super(false);
	}

	@Override
	public boolean isAvailable() {
		return ChangePharmacyScreen.hasVisibleOrganisation();
	}

	@Override
	public Screen createScreen() {
		String visibleOrg = ChangePharmacyScreen.getVisibleOrganisationEnabledForEtp();
		Screen pharmacyScreen = new ChangePharmacyScreen(visibleOrg);
		return pharmacyScreen;
	}

	@Override
	public String getIdentifier() {
		return "pharmacy";
	}

	@Override
	public int getActionType() {
		return 49;
	}
}
