/*
 * Matches a patient who has a valid diagnosis with the trigger read code whose value falls outside
 * the range set by an operator and one or two bounds. The operator, bounds and code are loaded
 * from and saved to XML attributes, with 9 and Float.MAX_VALUE as the defaults on both sides.
 */
package app.clinical;

import java.util.ArrayList;

public class NumericValueTrigger extends PatientFilter {
	private String	triggerReadCode = "";
	/**
	 * These defaults equal those passed to getIntOr, getFloatOr and the setter pairs, so a trigger
	 * with unset values reads back the same.
	 */
	private int	operator = 9;
	private float	valueOne = Float.MAX_VALUE;
	private float	valueTwo = Float.MAX_VALUE;

	public NumericValueTrigger() {
	}

	@Override
	public void loadFields(XmlTag source) {
		triggerReadCode = source.getAttributeValue("TriggerNumericReadingNumericReadCode");
		operator = source.getIntOr("TriggerNumericReadingOperator", 9);
		valueOne = source.getFloatOr("TriggerNumericReadingValueOne", Float.MAX_VALUE);
		valueTwo = source.getFloatOr("TriggerNumericReadingValueTwo", Float.MAX_VALUE);
	}

	@Override
	public void saveFields(XmlTag target) {
		target.setAttribute("TriggerNumericReadingNumericReadCode", triggerReadCode);
		target.setIntPair("TriggerNumericReadingOperator", operator, 9);
		target.setFloatPair("TriggerNumericReadingValueOne", valueOne, Float.MAX_VALUE);
		target.setFloatPair("TriggerNumericReadingValueTwo", valueTwo, Float.MAX_VALUE);
	}

	@Override
	public boolean matches(Patient node) {
		ArrayList diagnoses = node.getEntitiesOfType(Diagnosis.class);
		for (int i = 0; i < diagnoses.size(); i++) {
			Diagnosis diagnosis = (Diagnosis)diagnoses.get(i);
			String code = diagnosis.getReadCode();
			// Comparing from the trigger code side means a diagnosis with a null code simply fails
			// to match.
			if (triggerReadCode.equals(code)) {
				if (diagnosis.isValid()) {
					float value = diagnosis.getValue();
					long units = diagnosis.getComparatorOrDefault();
					// The first valid matching diagnosis that is out of range makes the patient
					// match; later ones are not checked.
					if (ComparisonUtils.isOutOfRange(operator, valueOne, valueTwo, value, units)) {
						return true;
					}
				}

			}
		}

		return false;
	}

	@Override
	public String getTagName() {
		return "TriggerNumericValueAdded";
	}
}
