/*
 * Filters the worker's current list by type. onLoaded reads the filter from the source with
 * argument 0, and the per-item matches is unsupported: it logs and returns false.
 */
package app.clinical;

public final class DefaultJobRunner extends BloodPressureRecordSource {

	@Override
	protected void visitItems(ResultContext worker, TreeNode context) 
			throws ServiceException {
		CapacityList items = (CapacityList) worker.getCurrentList();
		filterByType(items, worker);
	}

	@Override
	public boolean matches(ConsultationDetails item, TreeNode context) 
			throws ServiceException {
		Logger.logInvalidMethod();
		return false;
	}

	@Override
	public void onLoaded() {
		readFilter(getSource(), 0);
	}
}
