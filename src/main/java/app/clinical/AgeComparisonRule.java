package app.clinical;

public class AgeComparisonRule extends ElementFactory {
    /**
     * Unit codes: 0 years, 1 months, 2 weeks, 3 days. Anything else throws.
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
     * outside it. pAge2 is only used by the range codes.
     */
    private static boolean compareAge(TreeNode patientInfo, TreeNode event, long ageComparison, long age1, long age2, int ageUnit1, int ageUnit2) throws ServiceException {
        int pAge1 = computeAge(patientInfo, event, ageUnit1);
        int pAge2 = computeAge(patientInfo, event, ageUnit2);

        if(ageComparison == 0L) {
            return(pAge1 == age1);
        }
        else if(ageComparison == 9L) {
            return(pAge1 >= age1);
        }
        else if(ageComparison == 8L) {
            return(pAge1 <= age1);
        }
        else if(ageComparison == 7L) {
            return(pAge1 >= age1);
        }
        else if(ageComparison == 6L) {
            return(pAge1 < age1);
        }
        else if(ageComparison == 4L) {
            return(isWithinRange(age1, age2, ageUnit2, pAge1, pAge2));
        }
        else if(ageComparison == 5L) {
            return(! isWithinRange(age1, age2, ageUnit2, pAge1, pAge2));
        }
        else {
            throw(new ServiceException("Unexpected ageComparison: [" + ageComparison + "]"));
        }
    }

    /**
     * Start is inclusive and tested in the start unit. The end is inclusive for years and
     * exclusive for other units: with end 5, a 5-year-old matches in years, but a 5-month-old does
     * not match in months.
     */
    private static boolean isWithinRange(long startAge, long endAge, int endAgeUnit, int age1, int age2) {
        boolean match = true;
        if(endAgeUnit == 0) {
            if(age2 > endAge) {
                match = false;
            }
        }
        else {
            if(age2 >= endAge) {
                match = false;
            }
        }
        if(match) {
            if(age1 < startAge) {
                match = false;
            }
        }
        return(match);
    }

    private static boolean evaluateAge(TreeNode patientInfo, TreeNode event, AgeCriteria ageCriteria) throws ServiceException {
        return(evaluateAgeAt(patientInfo, event, ageCriteria, 0));
    }
    
    /**
     * A single-value comparison reads its value at arrayIndex and its unit at arrayIndex+1. A
     * range reads values at arrayIndex and +1, and units at +2 and +3.
     */
    private static boolean evaluateAgeAt(TreeNode patientInfo, TreeNode event, AgeCriteria ageCriteria, int arrayIndex) throws ServiceException {
        long ageComparison = ageCriteria.getAgeComparisonType();
        long age1 = 0;
        long age2 = 0;
        int ageUnit1;
        int ageUnit2;
        if(ageComparison == 7L) {
            age1 = ageCriteria.getAgeValue(arrayIndex);
            ageUnit1 = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            ageUnit2 = -1;
        }
        else if(ageComparison == 9L) {
            age1 = ageCriteria.getAgeValue(arrayIndex);
            ageUnit1 = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            ageUnit2 = -1;
        }
        else if(ageComparison == 6L) {
            age1 = ageCriteria.getAgeValue(arrayIndex);
            ageUnit1 = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            ageUnit2 = -1;
        }
        else if(ageComparison == 8L) {
            age1 = ageCriteria.getAgeValue(arrayIndex);
            ageUnit1 = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            ageUnit2 = -1;
        }
        else if(ageComparison == 0L) {
            age1 = ageCriteria.getAgeValue(arrayIndex);
            ageUnit1 = ageCriteria.getAgeUnitValue(arrayIndex + 1);
            ageUnit2 = -1;
        }
        else if(ageComparison == 4L || ageComparison == 5L) {
            // Range comparisons carry a start and an end age, each with its own unit
            age1 = ageCriteria.getAgeValue(arrayIndex);
            age2 = ageCriteria.getAgeValue(arrayIndex + 1);
            ageUnit1 = ageCriteria.getAgeUnitValue(arrayIndex + 2);
            ageUnit2 = ageCriteria.getAgeUnitValue(arrayIndex + 3);
        }
        else{
            throw(new ServiceException("Unexpected ageComparison: [" + ageComparison + "]"));
        }

        // Single-value comparisons pass ageUnit1 twice, so the second computeAge gets a valid unit
        // instead of -1, which would throw.
        return(compareAge(patientInfo, event, ageComparison, age1, age2, ageUnit1, (ageUnit2 == -1 ? ageUnit1 : ageUnit2)));
    }

    @Override
    public void readInto(ClinicalRecord cr, TreeNode event, ResultContext results) throws ServiceException {
        AgeCriteria ageCriteria = getSource();
        results.addEntry(ageCriteria, evaluateAge(cr.getPatientInfo(), event, ageCriteria));
    }
}
