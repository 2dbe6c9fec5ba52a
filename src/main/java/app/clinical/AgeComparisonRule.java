/*
 * Evaluates an age criterion for a patient at an event and records whether it holds. readInto
 * takes the criteria from getSource and hands them to evaluateAgeAt. evaluateAgeAt reads the
 * comparison code, the ages and their units by position. compareAge then converts the patient's
 * age into each unit through computeAge and applies the comparison. The two range codes go through
 * isWithinRange, which bounds the age from both sides.
 */
package app.clinical;

public class AgeComparisonRule extends ElementFactory {
    /**
     * Turns a unit code into a whole-number age between the patient info and the event. Code 0
     * uses DurationText.yearsBetween, 1 monthsBetween, 2 weeksBetween and 3 daysBetween. Any other
     * code, including -1, throws ServiceException. This is why evaluateAgeAt never passes -1
     * through.
     */
    private static int computeAge(TreeNode patientInfo, TreeNode event, int ageUnit) throws ServiceException {
        int age = 0;
        if(ageUnit == 0) {
            age = DurationText.yearsBetween(patientInfo, event);
        }
        else if(ageUnit == 1) {
            age = DurationText.monthsBetween(patientInfo, event);
        }
        else if(ageUnit == 2) {
            age = DurationText.weeksBetween(patientInfo, event);
        }
        else if(ageUnit == 3) {
            age = DurationText.daysBetween(patientInfo, event);
        }
        else {
            throw(new ServiceException("Unexpected ageUnits: [" + ageUnit + "]"));
        }
        return(age);
    }
    
    /**
     * Comparison codes: 0 equal, 7 and 9 at least, 8 at most, 6 below, 4 inside the range, 5
     * outside it. ageInEndUnit is only used by the range codes.
     */
    private static boolean compareAge(TreeNode patientInfo, TreeNode event, long ageComparison, long startAge, long endAge, int startAgeUnit, int endAgeUnit) throws ServiceException {
        // Both ages are always computed, even for single-value codes, where the two units are the
        // same and the second call repeats the first.
        int ageInStartUnit = computeAge(patientInfo, event, startAgeUnit);
        int ageInEndUnit = computeAge(patientInfo, event, endAgeUnit);

        if(ageComparison == 0L) {
            return(ageInStartUnit == startAge);
        }
        else if(ageComparison == 9L) {
            return(ageInStartUnit >= startAge);
        }
        else if(ageComparison == 8L) {
            return(ageInStartUnit <= startAge);
        }
        else if(ageComparison == 7L) {
            return(ageInStartUnit >= startAge);
        }
        else if(ageComparison == 6L) {
            return(ageInStartUnit < startAge);
        }
        else if(ageComparison == 4L) {
            // Range codes delegate to isWithinRange. Code 5 is its exact negation, so an age on an
            // inclusive boundary is inside for 4 and outside for 5.
            return(isWithinRange(startAge, endAge, endAgeUnit, ageInStartUnit, ageInEndUnit));
        }
        else if(ageComparison == 5L) {
            return(! isWithinRange(startAge, endAge, endAgeUnit, ageInStartUnit, ageInEndUnit));
        }
        else {
            throw(new ServiceException("Unexpected ageComparison: [" + ageComparison + "]"));
        }
    }

    /**
     * The upper bound is tested in the end unit and the lower bound in the start unit. The upper
     * bound is inclusive only when endAgeUnit is 0 and exclusive for any other unit. The lower
     * bound is always inclusive.
     */
    private static boolean isWithinRange(long startAge, long endAge, int endAgeUnit, int ageInStartUnit, int ageInEndUnit) {
        boolean match = true;
        // Example: a range of 2 to 5 with both units 0 and an age of 5 gives 5 > 5 false, so the
        // age is kept. The same numbers with endAgeUnit 1 give 5 >= 5 true, so the age is
        // rejected.
        if(endAgeUnit == 0) {
            if(ageInEndUnit > endAge) {
                match = false;
            }
        }
        else {
            if(ageInEndUnit >= endAge) {
                match = false;
            }
        }
        // The lower bound is checked only when the upper bound passed; once match is false it
        // stays false.
        if(match) {
            if(ageInStartUnit < startAge) {
                match = false;
            }
        }
        return(match);
    }

    /**
     * Always reads the criterion from position 0 of the criteria arrays.
     */
    private static boolean evaluateAge(TreeNode patientInfo, TreeNode event, AgeCriteria ageCriteria) throws ServiceException {
        return(evaluateAgeAt(patientInfo, event, ageCriteria, 0));
    }
    
    /**
     * Lays out the criteria by position. startAge and endAge stay 0 unless read, so single-value
     * codes carry endAge 0 into compareAge, where only the range codes use it. An unknown code is
     * rejected here, before any age is computed.
     */
    private static boolean evaluateAgeAt(TreeNode patientInfo, TreeNode event, AgeCriteria ageCriteria, int arrayIndex) throws ServiceException {
        long ageComparison = ageCriteria.getAgeComparisonType();
        long startAge = 0;
        long endAge = 0;
        int startAgeUnit;
        int endAgeUnit;
        // Single-value codes read the age at arrayIndex and its unit at arrayIndex + 1. They mark
        // the end unit as -1 for the substitution made in the return statement.
        if(ageComparison == 7L) {
            startAge = ageCriteria.getAgeValue(arrayIndex);
            startAgeUnit = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            endAgeUnit = -1;
        }
        else if(ageComparison == 9L) {
            startAge = ageCriteria.getAgeValue(arrayIndex);
            startAgeUnit = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            endAgeUnit = -1;
        }
        else if(ageComparison == 6L) {
            startAge = ageCriteria.getAgeValue(arrayIndex);
            startAgeUnit = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            endAgeUnit = -1;
        }
        else if(ageComparison == 8L) {
            startAge = ageCriteria.getAgeValue(arrayIndex);
            startAgeUnit = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            endAgeUnit = -1;
        }
        else if(ageComparison == 0L) {
            startAge = ageCriteria.getAgeValue(arrayIndex);
            startAgeUnit = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            endAgeUnit = -1;
        }
        else if(ageComparison == 4L || ageComparison == 5L) {
            // Range comparisons carry a start and an end age, each with its own unit
            startAge = ageCriteria.getAgeValue(arrayIndex);
            // Ranges read two ages at arrayIndex and arrayIndex + 1, followed by their two units
            // at arrayIndex + 2 and arrayIndex + 3. The unit offsets therefore differ from the
            // single-value layout.
            endAge = ageCriteria.getAgeValue(arrayIndex + 1);
            startAgeUnit = ageCriteria.getAgeUnitValue(arrayIndex + 2);
            endAgeUnit = ageCriteria.getAgeUnitValue(arrayIndex + 3);
        }
        else{
            throw(new ServiceException("Unexpected ageComparison: [" + ageComparison + "]"));
        }

        // Single-value comparisons pass startAgeUnit twice, so the second computeAge gets a valid unit
        // instead of -1, which would throw.
        return(compareAge(patientInfo, event, ageComparison, startAge, endAge, startAgeUnit, (endAgeUnit == -1 ? startAgeUnit : endAgeUnit)));
    }

    /**
     * The patient info comes from the clinical record. The boolean outcome is stored in results
     * against the criteria object itself.
     */
    @Override
    public void readInto(ClinicalRecord cr, TreeNode event, ResultContext results) throws ServiceException {
        AgeCriteria ageCriteria = getSource();
        results.addEntry(ageCriteria, evaluateAge(cr.getPatientInfo(), event, ageCriteria));
    }
}
