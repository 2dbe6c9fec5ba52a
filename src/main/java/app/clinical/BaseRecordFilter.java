/*
 * Narrows a patient's record list in place, using settings that are loaded from and saved to XML
 * attributes. filter lets the subclass prepare the entries, drops every record that fails
 * matchesRecord, then trims the survivors with the LastX and FirstX counts. matchesRecord chains
 * the subclass checks (active, date range, diagnosis, care setting, episode) with the shared sex
 * and general-filter checks, and stops at the first failure. Numeric settings use -1 for "not
 * set", except roles, which defaults to 0.
 */
package app.clinical;

import java.util.Calendar;

/**
 * Filters a patient's records using the saved filter settings.
 */
public abstract class BaseRecordFilter<E extends ClinicalEntity> extends BaseFilter {
    /**
     * Null or 0 keeps every record, 1 keeps selectable records and 2 keeps selected ones; only
     * records that implement Selectable2 are tested.
     */
    private Long generalFilter = null;
    private long lastX = -1;
    private long firstX = -1;

    /**
     * Amount paired with lastXTimeUnits: 0 is days, 1 weeks, 2 months and 3 years; 4 makes
     * usesTimeUnits false and so makes isValid false.
     */
    private long lastXTime = -1;
    private long lastXTimeUnits = -1;

    /**
     * -1 matches any patient, 0 needs gender code M and 1 needs F.
     */
    private long sex = -1;
    private long location = -1;
    private long roles = 0;
    private long privacy = -1;
    private String diagnosisFilter = "";
    private boolean diagChildCodes = false;

    /**
     * Keeps the first count items by reversing, dropping from the front and reversing back:
     * [a,b,c,d] with count 2 becomes [d,c,b,a], then [b,a], then [a,b].
     */
    private void limitToFirst(SmartList<E> result, Long count) {
        if (count != null && count >= 0) {
            //reverse and take the last X
            result.reverse();
            limitToLast(result, count);
            result.reverse();
        }
    }

    private boolean matchesSex(Patient patient) {
        if (this.sex < 0) {
            return true;
        }
        String genderCode = patient.getGenderCode();
        if (this.sex == 0) {
            return genderCode.equals("M");
        } else if (this.sex == 1) {
            return genderCode.equals("F");
        } else {
            AppLogger.reportMessage("Unexpected sex " + this.sex);
            return true;
        }
    }
    private boolean matchesGeneralFilter(E record) {
        if (generalFilter == null || generalFilter == 0) {
            return true;
        }
        if (!(record instanceof Selectable2)) {
            return true;
        }

        Selectable2 selectable = (Selectable2)record;
        if (this.generalFilter == 1) {
            return selectable.isSelectable();
        } else if (this.generalFilter == 2) {
            return selectable.isSelected();
        } else {
            // Unknown codes are reported and the record is kept rather than dropped.
            AppLogger.reportMessage("Unexpected generalFilter " + this.generalFilter);
        }
        return true;
    }

    /**
     * Limit result set to the last X items (count)
     */
    private void limitToLast(SmartList<E> result, Long count) {
        if (count == null || count < 0) {
            return;
        }
        // Drops from the front so that the last count items remain; a count of 0 empties the list.
        while (result.size() > count) {
            result.remove(0);
        }
    }
    @Override
    public void loadFields(XmlTag xmlTag) {
        // Read as an object so that an absent Filter attribute stays null, which isFilterAll and
        // isFilterOne both treat as neither.
        generalFilter = xmlTag.getLongObject("Filter");
        lastX = xmlTag.getLongOr("LastX", -1);
        firstX = xmlTag.getLongOr("FirstX", -1);
        lastXTime = xmlTag.getLongOr("LastXTime", -1);
        lastXTimeUnits = xmlTag.getLongOr("LastXTimeUnits", -1);
        sex = xmlTag.getLongOr("Sex", -1);
        location = xmlTag.getLongOr("Location", -1);
        roles = xmlTag.getLongOr("Roles", 0);
        privacy = xmlTag.getLongOr("Privacy", -1);
        diagnosisFilter = xmlTag.getAttributeOrEmpty("DiagnosisFilter");
        diagChildCodes = xmlTag.getBooleanAttr("DiagChildCodes");
    }

    @Override
    public void saveFields(XmlTag xmlTag) {
        xmlTag.setLongIfPresent("Filter", generalFilter);
        xmlTag.setLongOffset("LastX", lastX, -1);
        xmlTag.setLongOffset("FirstX", firstX, -1);
        xmlTag.setLongOffset("LastXTime", lastXTime, -1);
        xmlTag.setLongOffset("LastXTimeUnits", lastXTimeUnits, -1);
        xmlTag.setLongOffset("Sex", sex, -1);
        xmlTag.setLongOffset("Location", location, -1);
        xmlTag.setLongOffset("Roles", this.roles, 0);
        xmlTag.setLongOffset("Privacy", this.privacy, -1);
        xmlTag.setAttribute("DiagnosisFilter", diagnosisFilter);
        xmlTag.setYesFlag("DiagChildCodes", diagChildCodes);
    }

    public void filter(SmartList<E> records, Patient patient) {
        prepareEntries(records);

        // Walks backwards so that removing index i does not shift records not yet visited.
        for (int i = records.size() - 1; i >= 0; i--) {
            E record = records.get(i);
            if (!matchesRecord(record, patient)) {
                records.remove(i);
            }
        }

        applyLimits(records);
    }

    /**
     * lastX applies first and firstX works on what is left: ten records with lastX 5 and firstX 2
     * keep records six and seven.
     */
    protected void applyLimits(SmartList<E> result) {
        limitToLast(result, this.lastX);
        limitToFirst(result, this.firstX);
    }

    protected boolean matchesRecord(E record, Patient patient) {
        if (!matchesActive(record)) {
            return false;
        }

        if (!matchesDateRange(record)) {
            return false;
        }

        if (!matchesDiagnosis(record)) {
            return false;
        }

        if (!matchesSex(patient)) {
            return false;
        }

        if (!matchesCareSetting(record)) {
            return false;
        }

        if (!matchesEpisode(record)) {
            return false;
        }

        if (!matchesGeneralFilter(record)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when either setting is negative. Otherwise the cutoff is today moved back by
     * the amount in the chosen unit; amount 2 with unit 1 gives -14 days, and entries on or after
     * that date pass. Unknown units are reported and pass.
     */
    protected boolean matchesTimeWindow(DateTime entryDate) {
        long amount = this.getLastXTime();
        long unit = this.getLastXTimeUnits();
        if (amount < 0 || unit < 0) {
            return true;
        }

        int field = Calendar.MONTH;
        if (unit == 0) {
            amount *= -1;
            field = Calendar.DAY_OF_MONTH;
        } else if (unit == 1) {
            amount *= -7;
            field = Calendar.DAY_OF_MONTH;
        } else if (unit == 2) {
            amount *= -1;
            field = Calendar.MONTH;
        } else if (unit == 3) {
            amount *= -1;
            field = Calendar.YEAR;
        } else {
            AppLogger.reportMessage("Unexpected lastXTimeUnits " + unit);
            return true;
        }

        DateTime cutoffDate = DateTime.today();
        cutoffDate.addOffset((int)amount, field);
        return entryDate.isOnOrAfter(cutoffDate);
    }

    protected abstract boolean matchesCareSetting(E record);
    protected abstract boolean matchesDiagnosis(E record);
    protected abstract boolean matchesActive(E record);
    protected abstract boolean matchesDateRange(E record);
    protected abstract boolean matchesEpisode(E record);
    protected abstract boolean hasCustomFilter();
    protected abstract void prepareEntries(SmartList<E> records);

    public String getDiagnosisFilter() {
        return this.diagnosisFilter;
    }

    public boolean getDiagChildCodes() {
        return this.diagChildCodes;
    }

    public long getLastXTime() {
        return this.lastXTime;
    }

    public long getLastXTimeUnits() {
        return this.lastXTimeUnits;
    }
    
    public long getLocation() {
    	return this.location;
    }
    
    public long getPrivacy() {
    	return this.privacy;
    }
    
    public long getRoles() {
    	return this.roles;
    }

    public boolean usesTimeUnits() {
        return lastXTimeUnits != 4;
    }

    public boolean hasFirstX() {
        return this.firstX > -1;
    }
    
    /**
     * Only an explicit 0 counts; a null filter returns false here even though it also keeps every
     * record.
     */
    public boolean isFilterAll() {
    	return this.generalFilter != null && this.generalFilter == 0;
    }

    public boolean isFilterOne() {
        return this.generalFilter != null && this.generalFilter == 1;
    }

    public boolean hasLastX() {
        return this.lastX > -1;
    }

    public boolean hasLocation() {
    	return this.location >= 0;
    }

    public boolean hasLastXTime() {
        // Both the amount and the unit must be set.
        return this.lastXTime > -1 && this.lastXTimeUnits > -1;
    }
    
    @Override
    public boolean isValid() {
        return usesTimeUnits() && hasCustomFilter();
    }
}
