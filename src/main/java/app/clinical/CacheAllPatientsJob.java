/*
 * Background job that triggers a resync of all patients; it repeats, and is enabled only when
 * AccessRules reports a local store.
 */
package app.clinical;

public final class CacheAllPatientsJob extends BaseJob {

	@Override
	public int execute() {
		Patient.resyncAll();
		// Returns 0 whatever the resync did.
		return 0;
	}

	@Override
	public String getUniqueId() {
		return "" + this.hashCode();
	}

	@Override
	public boolean isEnabled() {
		return AccessRules.hasLocalStore();
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public String getDescription() {
		return "Queueing up caching jobs for all cached patients";
	}

	@Override
	public int getTypeCode() {
		return 234;
	}

}
