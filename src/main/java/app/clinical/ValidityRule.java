/*
 * Matches an event only when both its code check and its criteria check pass.
 */
package app.clinical;

public final class ValidityRule extends ClinicalEventFilter {
    @Override
    public boolean matches(final Timestamped event, final TreeNode criteriaData) throws ServiceException {
        return matchesCode(event) && matchesCriteria(event);
    }
}
