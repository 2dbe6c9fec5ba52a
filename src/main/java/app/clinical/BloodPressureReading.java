/*
 * Builds blood-pressure readings by pairing systolic and diastolic diagnoses, and formats them for
 * display. fromReadingsMap takes diagnoses grouped per event and regroups each event's list by
 * template version id. It then sorts each group and walks it: each valid diagnosis fills an open
 * slot of an earlier reading of the same type, or else starts a new reading. A reading's type
 * decides which code groups count as systolic or diastolic, so setType must run before any slot is
 * filled. getDescription joins the values, type, laterality and notes into one line.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BloodPressureReading extends AbstractEventLink implements BloodPressureRecord, ItemDetail {
    /**
     * Starts as UNSPECIFIED; the type's systolic and diastolic keys drive tryAddReading.
     */
    private BloodPressureType type = BloodPressureType.UNSPECIFIED;
    /**
     * Each slot holds at most one diagnosis; null means unfilled, and tryAddReading never
     * overwrites a filled slot.
     */
    private Diagnosis systolic = null;
    private Diagnosis diastolic = null;
    /**
     * Comes only from the systolic diagnosis's linked items, since storeLateralityFrom runs only
     * when the systolic slot is filled.
     */
    private QualifiedDiagnosis laterality = null;

    /**
     * Any negative value counts as missing. Both missing gives an empty string; otherwise the
     * separator is always present, so (120, 80) gives "120 / 80", (120, -1) gives "120 / " and
     * (-1, 80) gives " / 80".
     */
    public static String formatSystolicDiastolic(int systolicValue, int diastolicValue) {
        String text = "";
        if (systolicValue > -1 || diastolicValue > -1) {
            if (systolicValue > -1) {
                text = text + systolicValue;
            }
            text = text + " / ";
            if (diastolicValue > -1) {
                text = text + diastolicValue;
            }
        }
        return text;
    }
    /**
     * Readings from different template versions are never paired, because each template group is
     * built separately and the results are only concatenated.
     */
    private static SmartList<BloodPressureReading> eventsFromReadingGroups(Event event,
            SmartList<Diagnosis> readings) {
        HashMap readingsByTemplate = MultiValueMap.groupBy(readings, 
                new KeyExtractor<String, Diagnosis>() {
            @Override
            public String keyOf(Diagnosis reading) {
                return reading.getTemplateVersionId();
            }
        });
        SmartList result = new SmartList();
        for (Object entry : readingsByTemplate.entrySet()) {
            SmartList groupReadings = BloodPressureReading.buildReadingsFromPairs(event, (
                    ((Map.Entry<String, SmartList<Diagnosis>>) entry)
                .getValue()));
            result.addAll(groupReadings);
        }
        return result;
    }

    public static SmartList<BloodPressureReading> fromReadingsMap(HashMap<Event,
            SmartList<Diagnosis>> readingsByEvent) {
        SmartList result = new SmartList();
        for (Map.Entry<Event, SmartList<Diagnosis>> entry : readingsByEvent.entrySet()) {
            SmartList eventReadings = BloodPressureReading.eventsFromReadingGroups(entry.getKey(),
                    entry.getValue());
            result.addAll(eventReadings);
        }
        return result;
    }

    private static SmartList<BloodPressureReading> buildReadingsFromPairs(Event event,
            SmartList<Diagnosis> readings) {
        SmartList result = new SmartList();
        // Sorts the caller's list in place, so the comparator's order decides which systolic pairs
        // with which diastolic.
        Collections.sort(readings, new PatientRecordComparator());
        int idx = 0;
        while (idx < readings.size()) {
            Diagnosis reading = readings.get(idx);
            String readCode = reading.getReadCode();
            // Invalid diagnoses and read codes with no mapped type are skipped.
            if (reading.isValid()) {
                BloodPressureType bpType = BloodPressureReading.typeForReadCode(readCode);
                // containsReading is also the merge step: it offers the diagnosis to existing
                // readings of the same type. Example: sorted systolic S1, diastolic D1 and
                // systolic S2 of one type give S1 a new reading and D1 joins it. S2 finds both
                // slots full and starts a second reading.
                if (bpType != null && !BloodPressureReading.containsReading(result, bpType, reading)) {
                    result.add(BloodPressureReading.createReading(bpType, event, reading));
                }
            }

            ++idx;
        }
        return result;
    }

    /**
     * Each linked item is cast to QualifiedDiagnosis; when several match the laterality section,
     * the last in list order wins.
     */
    private void storeLateralityFrom(Diagnosis reading) {
        ArrayList linkedItems = reading.getLinkedItems();
        int idx = 0;
        while (idx < linkedItems.size()) {
            QualifiedDiagnosis item = (QualifiedDiagnosis)linkedItems.get(idx);
            if (item.matchesSection("LATERALITY_SIDE")) {
                this.laterality = item;
            }

            ++idx;
        }
    }

    /**
     * Returns true when the diagnosis fills a slot. The systolic slot is tried first, so a
     * diagnosis in both code groups lands there while it is empty. A diagnosis whose slot is taken
     * is refused rather than replacing it.
     */
    private boolean tryAddReading(Diagnosis reading) {
        String systolicKey = this.type.getSystolicKey();
        if (this.systolic == null && reading.isInCodeGroup(systolicKey)) {
            this.systolic = reading;
            this.storeLateralityFrom(reading);
        } else {
            String diastolicKey = this.type.getDiastolicKey();
            if ((this.diastolic == null) && (reading.isInCodeGroup(diastolicKey))) {
                this.diastolic = reading;
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Null readings and empty notes add nothing; otherwise a space and the note are appended.
     */
    private void appendNote(StringBuilder builder, Diagnosis reading) {
        if (reading == null) {
            return;
        }

        String noteText = reading.getNoteText();
        if (!StringUtils.isNullOrEmpty(noteText)) {
            builder.append(" ");
            builder.append(noteText);
        }
    }

    private static BloodPressureReading createReading(BloodPressureType bpType, Event event, Diagnosis reading) {
        BloodPressureReading result = new BloodPressureReading();
        result.setType(bpType);
        result.setEvent(event);
        // A diagnosis that fits neither slot still yields a reading, with both slots empty, after
        // the warning.
        boolean added = result.tryAddReading(reading);
        if (!added) {
            Logger.logWarning("Failed to set diagSystolic or diagDiastolic on a blood pressure." +
                    " BpType: " + bpType + ", ReadCode: " + reading.getReadCode());
            return result;
        }

        return result;
    }

    private static boolean containsReading(SmartList<BloodPressureReading> readings,
            BloodPressureType bpType, Diagnosis reading) {
        BloodPressureReading existing = null;
        int idx = 0;
        boolean found = false;
        while (idx < readings.size()) {
            existing = readings.get(idx);
            // The type check comes first, so tryAddReading, which mutates, only runs on same-type
            // readings; the first reading in list order that accepts gets the diagnosis.
            if ((existing.getType() == bpType) && (existing.tryAddReading(reading))) {
                found = true;
                break;
            }

            ++idx;
        }

        return found;
    }

    /**
     * Flattens readings back to diagnoses, systolic before diastolic for each reading.
     */
    public static SmartList<Diagnosis> collectReadings(SmartList<BloodPressureReading> readings) {
        SmartList diagnoses = new SmartList();
        int idx = 0;
        while (idx < readings.size()) {
            BloodPressureReading reading = readings.get(idx);
            diagnoses.addNonNull(reading.getSystolic());
            diagnoses.addNonNull(reading.getDiastolic());
            ++idx;
        }

        return diagnoses;
    }

    /**
     * Scans types in enum declaration order and returns the first whose systolic or diastolic key
     * maps the code, or null when none does.
     */
    public static BloodPressureType typeForReadCode(String readCode) {
        BloodPressureType result = null;
        int idx = 0;
        BloodPressureType[] types = BloodPressureType.values();
        int count = types.length;
        while (idx < count) {
            BloodPressureType candidate = types[idx];
            String systolicKey = candidate.getSystolicKey();
            String diastolicKey = candidate.getDiastolicKey();
            if ((CodeMapping.hasCodeMapping(readCode, systolicKey)) || (CodeMapping.hasCodeMapping(readCode, diastolicKey))) {
                result = candidate;
                break;
            }

            ++idx;
        }

        return result;
    }

    /**
     * Returns -1 for an empty slot to match formatSystolicDiastolic's missing marker. Otherwise it
     * rounds to nearest, so 119.5 gives 120, while getSystolicValue and getDiastolicValue truncate
     * 119.5 to 119.
     */
    private int roundedValue(Diagnosis reading) {
        int result;
        if (reading == null) {
            result = -1;
        } else {
            float value = reading.getValue();
            result = Math.round(value);
        }

        return result;
    }

    private String formatValues() {
        return BloodPressureReading.formatSystolicDiastolic(this.roundedValue(this.getSystolic())
                , (this.roundedValue(this.getDiastolic())));
    }

    public BloodPressureType getType() {
        return this.type;
    }

    @Override
    public BloodPressureRecord copy() {
        BloodPressureReading reading = new BloodPressureReading();
        reading.setEvent(this.getEvent());
        reading.setType(this.getType());
        reading.setSystolic(this.getSystolic());
        return reading;
    }

    public void setDiastolic(Diagnosis diastolic) {
        this.diastolic = diastolic;
    }

    public void setSystolic(Diagnosis systolic) {
        this.systolic = systolic;
    }

    public void setType(BloodPressureType type) {
        this.type = type;
    }

    @Override
    public SmartList<String> getItems(Patient patient) {
        return SmartList.ofAll(new String[]{Localizer.translateSimple("Blood pressure"),
            this.getDescription()});
    }

    @Override
    public int getSystolicValue() {
        return this.getSystolic() == null ? -1 : ((int) this.getSystolic().getValue());
    }

    @Override
    public Timestamped getDiastolicObservation() {
        return this.getDiastolic();
    }

    @Override
    public int getDiastolicValue() {
        return this.getDiastolic() == null ? -1 : ((int) this.getDiastolic().getValue());
    }

    @Override
    public Timestamped getSystolicObservation() {
        return this.getSystolic();
    }

    @Override
    public AnnouncementSource getConsultationI() {
        return this.getEvent();
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new BloodPressureReading();
    }

    @Override
    public BloodPressureType getReadingType() {
        return this.getType();
    }

    @Override
    public BloodPressureRecord copyWithDiastolic() {
        BloodPressureReading reading = new BloodPressureReading();
        reading.setEvent(this.getEvent());
        reading.setType(this.getType());
        reading.setDiastolic(this.getDiastolic());
        return reading;
    }

    public Diagnosis getDiastolic() {
        return this.diastolic;
    }

    public QualifiedDiagnosis getLaterality() {
        return this.laterality;
    }

    public Diagnosis getSystolic() {
        return this.systolic;
    }

    /**
     * Example: systolic 120.4 and diastolic 79.6 give the localized "120 / 80 mmHg". Then come the
     * type description (unless UNSPECIFIED) and the laterality text, each in parentheses, then the
     * systolic and diastolic notes.
     */
    public String getDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(Localizer.formatObjectInContext("{0} mmHg", "This is a unit of blood pressure"
                , this.formatValues()));
        if (this.getType() != BloodPressureType.UNSPECIFIED) {
            builder.append(" (");
            builder.append(this.getType().getDescription());
            builder.append(")");
        }

        if (this.getLaterality() != null) {
            builder.append(" (");
            builder.append(this.getLaterality().getCodeText());
            builder.append(")");
        }

        this.appendNote(builder, this.getSystolic());
        this.appendNote(builder, this.getDiastolic());
        return builder.toString();
    }

    @Override
    public void readFields(XmlTag tag) {}

    @Override
    public void writeFields(XmlTag tag, boolean flag) {}

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient) {
        return null;
    }

    @Override
    public short getIcon() {
        return 36;
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }

    @Override
    public String getTagName() {
        return "BloodPressure";
    }

    @Override
    public String getTypeDescription() {
        return "Blood pressure";
    }
}
