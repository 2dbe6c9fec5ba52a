/*
 * Filters consultation entries for a report by blood pressure type, and picks a report builder
 * from a criteria's age comparison code. getItems takes the record's medication entries and trims
 * them by which readings are set. readFilter must run before filterByType, because it stores the
 * enabled flag and the allowed type set that the filter reads.
 */
package app.clinical;

import java.util.List;

public abstract class BloodPressureRecordSource extends FilterCriteria<ConsultationDetails> {
    private boolean filterEnabled = false;

    private ExtendedHashSet<BloodPressureType> allowedTypes = null;

    /**
     * Code 1301 gives a DefaultJobRunner and 1302 gives an OperatorFilter; any other code yields
     * null, so callers must handle a missing builder.
     */
    public static ReportBuilder create(AgeCriteria crit) {
        int comparison = (int) crit.getAgeComparison();
        if (comparison != 1301) {
            if (comparison != 1302) {
                return null;
            }
            return new OperatorFilter();
        }
        return new DefaultJobRunner();
    }

    // Drops entries with neither reading set; entries with only one reading set are replaced by that reading.
    private static void removeUnmatched(List<ConsultationDetails> list) {

        // Walks from the end so that removing index i never shifts an entry that is still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            ConsultationDetails details = list.get(i);
            boolean startSet;
            boolean endSet;
            // A reading counts as set only when it is non-null and locked.
            Timestamped start = details.getStartTime();
            if (start != null) {
                startSet = start.isLocked();
            } else {
                startSet = false;
            }
            Timestamped end = details.getEndTime();
            if (end != null) {
                endSet = end.isLocked();
            } else {
                endSet = false;
            }
            if (startSet && endSet) {
                continue;
            } else if (startSet || endSet) {
                list.set(i, endSet ? details.endOnly() : details.startOnly());
            } else {
                list.remove(i);
            }
        }
    }

    private static ExtendedHashSet<BloodPressureType> parseTypes(String source) {
        // Tokens are separated by ¬, and each must equal a BloodPressureType constant name, since
        // valueOf matches names exactly; a source of three tokens with one unknown yields a
        // two-element set plus one warning.
        List<String> strings = StringUtils.split(source, "¬");
        ExtendedHashSet<BloodPressureType> newTypes = new ExtendedHashSet();
        for (int i = 0; i < strings.size(); i++) {
            String string = strings.get(i);
            BloodPressureType type;
            try {
                type = BloodPressureType.valueOf(string);
            } catch (IllegalArgumentException e) {
                type = null;
            }
            if (type != null) {
                newTypes.add(type);
            } else {
                Logger.logWarning("Failed to find PxBloodPressureType for " + string);
            }
        }
        return newTypes;
    }

    @Override
    public List<ConsultationDetails> getItems(ClinicalRecord record) {
        // Starts from the record's medication entries; removeUnmatched then edits this list in
        // place before it is returned.
        SmartList<ConsultationDetails> list = new SmartList(record.getMedications());
        removeUnmatched(list);
        return list;
    }

    protected final void filterByType(CapacityList<ConsultationDetails> clinicalEntities, ResultContext context) {
        // With the flag off the input is left untouched, and allowedTypes is only assigned once
        // readFilter has seen the flag set.
        if (this.filterEnabled) {
            int len = clinicalEntities.size();
            List<ConsultationDetails> list = context.newResultListWithCapacity(len);
            for (int i = 0; i < len; i++) {
                ConsultationDetails next = clinicalEntities.get(i);
                BloodPressureType type = next.getBloodPressureType();
                if (this.allowedTypes.contains(type)) {
                    list.add(next);
                }
            }
            clinicalEntities.addAllFrom(list);
        }
    }

    /**
     * Reads two adjacent criteria slots, the flag at ageIndex and the type names at ageIndex + 1,
     * so ageIndex 4 reads slots 4 and 5.
     */
    protected final void readFilter(AgeCriteria criteria, int ageIndex) {
        int typeFilterIndex = ageIndex + 1;
        boolean isTypeFilterSet = criteria.isAgeSet(ageIndex);
        this.filterEnabled = isTypeFilterSet;
        if (isTypeFilterSet) {
            this.allowedTypes = parseTypes(criteria.getAgeUnitLabel(typeFilterIndex));
        }
    }
}
