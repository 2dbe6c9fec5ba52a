/*
 * Adds a medication filter, read from and written to the MedFilterType tag, to the base event
 * filter. A record must pass the inherited checks and then matchesFilter. ActionGroupId is loaded
 * and saved alongside it.
 */
package app.clinical;

public class MedicationCriteria extends EventFilter<Drug> {
    private Long medicationFilterType = null;
    private Long actionGroupId = null;

    private boolean matchesFilter(Drug d) {
        // Null accepts every drug. 0 keeps locked drugs, and 1 keeps locked drugs with no drug id.
        // Any other value is reported and then accepted.
        if (medicationFilterType ==  null) return true;
        if (medicationFilterType == 0) {
            return d.isLocked();
        }
        if (medicationFilterType == 1) {
            return d.isLocked() && d.hasNoDrugId();
        }
        AppLogger.reportMessage("Unexpected medicationFilterType "+medicationFilterType);
        return true;
    }


    @Override
    public void loadFields(XmlTag tag) {
        super.loadFields(tag);
        medicationFilterType = tag.getLongObject("MedFilterType");
        actionGroupId = tag.getLongObject("ActionGroupId");
    }

    @Override
    public void saveFields(XmlTag tag) {
        super.saveFields(tag);
        tag.setLongIfPresent("MedFilterType",medicationFilterType);
        tag.setLongIfPresent("ActionGroupId",actionGroupId);
    }

    @Override
    public boolean hasCustomFilter() {
        // True only for the two values that matchesFilter acts on.
        return medicationFilterType != null && (medicationFilterType == 0 || medicationFilterType == 1);
    }

    @Override
    protected boolean matchesRecord(Drug prescription, Patient patient) {
        if (!super.matchesRecord(prescription, patient)) return false;
        if (!matchesFilter(prescription)) return false;
        return true;
    }

    @Override
    public String getTagName() {
        return "Medication";
    }
}
