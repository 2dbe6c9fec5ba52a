/*
 * Decides whether an event's primary coded data satisfies this rule's criteria for the required
 * availability, via ConditionEvaluator2.
 */
package app.clinical;

public final class OnlineAccessRule extends ResultFactory {

    @Override
    public boolean matches(OrgInfoProvider event, TreeNode availabilityRequired) throws ServiceException {
		TreeNode codedDataNode = event.getPrimaryHandle();
		boolean isAvailable = ConditionEvaluator2.evaluate(getCriteria(), availabilityRequired, codedDataNode);
        return(isAvailable);
    }
}
