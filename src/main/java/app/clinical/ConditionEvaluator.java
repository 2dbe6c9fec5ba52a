/*
 * Matches a notification summary by evaluating the filter criteria against the summary's source
 * tree node.
 */
package app.clinical;

public final class ConditionEvaluator extends ItemFilter {
	@Override
	public boolean matches(NotificationSummary item, TreeNode filter)
			throws ServiceException {
		TreeNode nuJoin = item.getSource();
		return ConditionEvaluator2.evaluate(getCriteria(), filter, nuJoin);
	}
}
