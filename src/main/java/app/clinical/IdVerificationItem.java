/*
 * Menu action that opens the identity verification screen with no argument; it is offered only
 * while the feature flag is on and an organisation to verify with exists.
 */
package app.clinical;

public class IdVerificationItem extends RecordAction {

	public IdVerificationItem() {
		setName("ID Verification");
	}

	@Override
	protected void performActionImpl() {
		IdentityVerificationScreen.open(null);
	}

	@Override
	public int getActionType() {
		return 48;
	}

	@Override
	public boolean isAvailable() {
		return FeatureFlags.isEnabled()
				&& IdentityVerificationScreen.getOrganisationToVerifyWith() != null;
	}

	@Override
	public String getIdentifier() {
		return "profile_passport";
	}
}
