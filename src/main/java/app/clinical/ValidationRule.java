/*
 * A consultation rule that tests the number of results gathered so far against its age criteria
 * and records the outcome in the result context. When the test fails, it drops the first item of
 * the context's current list, if there is one. Direct matching is not supported: matches logs and
 * returns false.
 */
package app.clinical;

public final class ValidationRule extends ConsultationEntity {
    @Override
    public void readInto(final ClinicalRecord clinicalRecord, final TreeNode treeNode, final ResultContext resultContext) throws ServiceException {
        final AgeCriteria c = this.getCriteria();
        // The count of results already in the context is the value tested against the age
        // criteria.
        final boolean booleanValue = ConditionEvaluator2.matchesAge(resultContext.countResults(), c);
        resultContext.addEntry(c, booleanValue);
        if (!booleanValue) {
            final CapacityList currentList = resultContext.getCurrentList();
            if (currentList != null) {
                // Only index 0 is removed, once per failed check, and only when a current list
                // exists.
                currentList.removeAt(0);
            }
        }
    }

    @Override
    public boolean matches(final Object o, final TreeNode treeNode) throws ServiceException {
        Logger.logInvalidMethod();
        return false;
    }
}
