/*
 * Decides a match by passing this factory's source, the caller's context and the item's session
 * handle to ConditionEvaluator2.evaluate.
 */
package app.clinical;

public final class CaseEventValidator extends ResultFactory {

	@Override
	public boolean matches(OrgInfoProvider item, TreeNode context) 
			throws ServiceException {
		TreeNode intermediateContext = item.getSessionHandle();
		return ConditionEvaluator2.evaluate(getSource(), context, intermediateContext);
	}
}
