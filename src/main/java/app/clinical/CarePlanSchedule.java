/*
 * Holds one care plan schedule record and moves it to and from an XML tag named "CPSchedule".
 * readFields fills the fields from attributes and an optional "RecurOnSpecDay" child tag, and
 * writeFields emits the same keys back. substituteIds remaps the care plan reference when ids are
 * swapped, and reports when that leaves it null. Weekday flags and time preferences are written
 * only when a frequency type is present, so they travel together with it.
 */
package app.clinical;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class CarePlanSchedule extends AbstractEventLink {

    @Override
    public String getTagName() {
        return "CPSchedule";
    }

    /**
     * Shared by every instance and never read in the code shown.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private String carePlanId = "";
    private DateTime dtStart = null;
    private DateTime dtFinish = null;
    private String freqType = "";
    private long freqVal = -1;
    private boolean recurOnSpecDay = false;
    private boolean mon = false;
    private boolean tue = false;
    private boolean wed = false;
    private boolean thu = false;
    private boolean fri = false;
    private boolean sat = false;
    private boolean sun = false;
    private String prefTime = "Any";
    private String specTime = "";
    /**
     * The field starts at Long.MAX_VALUE, but readFields overwrites it with 0 or a non-negative
     * stored value.
     */
    private long estDurMins = Long.MAX_VALUE;
    private String priority = "Medium";
    private boolean isFixRecurDt = false;

    /**
     * These static keys are the attribute and child-tag names used by both readFields and
     * writeFields; renaming one breaks reading of data written earlier.
     */
    private static String carePlanIdKey = "CPId";
    private static String dtStartKey = "DtStart";
    private static String dtFinishKey = "DtFinish";
    private static String freqTypeKey = "FreqType";
    private static String freqValKey = "FreqVal";
    private static String recurOnSpecDayKey = "RecurOnSpecDay";
    private static String monKey = "Mon";
    private static String tueKey = "Tue";
    private static String wedKey = "Wed";
    private static String thuKey = "Thu";
    private static String friKey = "Fri";
    private static String satKey = "Sat";
    private static String sunKey = "Sun";
    private static String prefTimeKey = "PrefTime";
    private static String specTimeKey = "SpecTime";
    private static String estDurMinsKey = "EstDurMins";
    private static String priorityKey = "Priority";
    private static String isFixRecurDtKey = "IsFixRecurDt";

    @Override
    public void readFields(XmlTag tag) {
        carePlanId = tag.getAttributeValue(carePlanIdKey);
        // The start date falls back to an empty DateTime when absent, while the finish date uses
        // the legacy reader and has no explicit default.
        dtStart = tag.getDateTimeOrAttr(dtStartKey, DateTime.empty());
        dtFinish = tag.getDateTimeAttrLegacy(dtFinishKey);
        freqType = tag.getAttributeValue(freqTypeKey);
        freqVal = tag.getLong(freqValKey);

        // The child tag's presence alone switches on day-specific recurrence; each day flag then
        // comes from that child's attributes.
        XmlTag recurOnSpecDayTag = tag.getSingleChildNamed(recurOnSpecDayKey);
        if (recurOnSpecDayTag != null) {
            recurOnSpecDay = true;
            mon = recurOnSpecDayTag.getBooleanAttr(monKey);
            tue = recurOnSpecDayTag.getBooleanAttr(tueKey);
            wed = recurOnSpecDayTag.getBooleanAttr(wedKey);
            thu = recurOnSpecDayTag.getBooleanAttr(thuKey);
            fri = recurOnSpecDayTag.getBooleanAttr(friKey);
            sat = recurOnSpecDayTag.getBooleanAttr(satKey);
            sun = recurOnSpecDayTag.getBooleanAttr(sunKey);
        }

        prefTime = tag.getAttributeValue(prefTimeKey);
        specTime = tag.getAttributeValue(specTimeKey);
        // A specific time without a preferred time means "Specific Time"
        if (StringUtils.isEmpty(prefTime) && !StringUtils.isEmpty(specTime))
            prefTime = "Specific Time";
        // A missing duration reads as 0, and a negative one such as -15 is clamped to 0, so the
        // stored duration is never below zero.
        estDurMins = tag.getLongOr(estDurMinsKey, 0);
        if (estDurMins < 0) {
            estDurMins = 0;
        }
        priority = tag.getAttributeValue(priorityKey);
        isFixRecurDt = tag.getBooleanAttr(isFixRecurDtKey);
    }

    @Override
    public void substituteIds(HashMap<String, String> idMapping) {
        super.substituteIds(idMapping);
        // The lookup goes through the "CarePlan" entity mapping; a null result is only logged, and
        // the field keeps that null.
        this.carePlanId = ClinicalEntity.substituteUniqueId("CarePlan", carePlanId, idMapping);
        if (this.carePlanId == null) {
            AppLogger.reportMessage("Just set careplan uniqueId on a schedule to be null! This shouldnt happen. Schedule UniqueId=" + this.getUniqueId());
        }
    }

    @Override
    public void writeFields(XmlTag tag, boolean inArchive) {
        // Each value is copied to a local and written only when non-null, so a null field leaves
        // its attribute out of the tag.
        String carePlanIdForWrite = this.carePlanId;
        if (carePlanIdForWrite != null) {
            tag.setAttribute(carePlanIdKey, carePlanIdForWrite);
        }

        DateTime dtStartForWrite = this.dtStart;
        if (dtStartForWrite != null) {
            tag.setDateTimeAttr(dtStartKey, dtStartForWrite);
        }

        DateTime dtFinishForWrite = this.dtFinish;
        if (dtFinishForWrite != null) {
            tag.setDateTimeAttr(dtFinishKey, dtFinishForWrite);
        }

        String freqTypeForWrite = this.freqType;
        // FreqVal, the weekday child tag and both time attributes sit inside this block, so a null
        // freqType drops all of them even if they are set.
        if (freqTypeForWrite != null) {
            tag.setAttribute(freqTypeKey, freqTypeForWrite);
            tag.setLong(freqValKey, freqVal);

            if (recurOnSpecDay) {
                // The child tag is attached before its flags are set, and it is created only when
                // recurOnSpecDay is true, matching how readFields detects recurrence.
                XmlTag childTag = new XmlTag(recurOnSpecDayKey);
                tag.addChildTag(childTag);
                childTag.setYesFlag(monKey, mon);
                childTag.setYesFlag(tueKey, tue);
                childTag.setYesFlag(wedKey, wed);
                childTag.setYesFlag(thuKey, thu);
                childTag.setYesFlag(friKey, fri);
                childTag.setYesFlag(satKey, sat);
                childTag.setYesFlag(sunKey, sun);
            }

            String prefTimeForWrite = prefTime;
            if (prefTimeForWrite != null)
                tag.setAttribute(prefTimeKey, prefTimeForWrite);
            String specTimeForWrite = specTime;
            if (specTimeForWrite != null)
                tag.setAttribute(specTimeKey, specTimeForWrite);
        }

        // Duration, priority and the fixed-recurrence flag are written unconditionally, whatever
        // the frequency state.
        tag.setLong(estDurMinsKey, estDurMins);
        tag.setAttribute(priorityKey, priority);
        tag.setYesFlag(isFixRecurDtKey, isFixRecurDt);
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new CarePlanSchedule();
    }

    public String getCarePlanId() {
        return carePlanId;
    }

    public DateTime getDtFinish() {
        return dtFinish;
    }

    public void setDtFinish(DateTime newDate) {
        dtFinish = newDate;
    }
}
