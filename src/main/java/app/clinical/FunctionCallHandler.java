/*
 * Evaluates this element's condition for a tree node against the record's patient info and records
 * the boolean result under its criteria.
 */
package app.clinical;

public final class FunctionCallHandler extends ElementFactory {
	public void readInto(ClinicalRecord patient, TreeNode item, ResultContext resultContext) throws ServiceException {
		boolean value = ConditionEvaluator2.check(this, item, patient.getPatientInfo());
		resultContext.addEntry(this.getCriteria(), value);
	}
}
