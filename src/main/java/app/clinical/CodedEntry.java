/*
 * A protocol node carrying a CTV3 code, a label and a bit mask of flags, all loaded from and saved
 * to XML attributes. Every priority, category and severity value and every boolean test reads the
 * flags through hasFlag. It can also build a Diagnosis for a patient by wrapping itself in an
 * EventWrapper and passing that to AppointmentConverter.
 */
package app.clinical;

public abstract class CodedEntry extends ProtocolNode {
    private String label = null;
    /**
     * Starts at -1, which has every bit set, so each hasFlag test with a positive mask is true
     * until loadFields runs; an absent Flags attribute then gives 0.
     */
    private long flags = -1L;
    private String ctv3Code = null;

    @Override
    public void loadFields(XmlTag xml) {
        this.ctv3Code = xml.getAttributeValue("CTV3");
        this.label = xml.getAttributeValue("Label");
        this.flags = xml.getLongOr("Flags", 0L);
    }

    @Override
    public void saveFields(XmlTag xml) {
        xml.setStringIfNotNull("CTV3", this.ctv3Code);
        xml.setAttribute("Label", this.label);
        xml.setLong("Flags", this.flags);
    }

    public Diagnosis createPromiseByName(String name, Patient patient, DateTime date) {
        EventWrapper wrapper = new EventWrapper(this, patient);
        wrapper.setDate(date);
        wrapper.setLabel(name);
        return AppointmentConverter.convertToAppointment(wrapper);
    }

    public Diagnosis createPromiseByDate(DateTime date, Patient patient, String description, String label) {
        EventWrapper wrapper = new EventWrapper(this, patient);
        wrapper.setDate(date);
        wrapper.setLabel(label);
        wrapper.setDescription(description);
        return AppointmentConverter.convertToAppointment(wrapper);
    }

    /**
     * Does nothing when the code is blank; the name is passed on as given, even if it is null.
     */
    public void applyIfPresent(Patient patient, Diagnosis diagnosis, String optionalCode, String optionalName) {
        if (!TextChecks.isBlank(optionalCode)) {
            QualifiedDiagnosis.create(patient, diagnosis, optionalCode, optionalName);
        }
    }

    /**
     * Checks bits 64, 128 and 256 in that order, so the first set bit wins: flags 192 (64 plus
     * 128) give 1, not 2.
     */
    public long getFlagPriority() {
        if (hasFlag(64L)) return 1L;
        if (hasFlag(128L)) return 2L;
        if (hasFlag(256L)) return 3L;
        return 0L;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Maps the category to a Diagnosis constant: 0 gives unsetSeverity, 3 gives ONE_FLAG, and 2
     * gives TWO_FLAG.
     */
    public long getCategoryDate() {
        long category = getCategory();
        if (category == 0L) {
            return Diagnosis.unsetSeverity;
        }
        long defaultSeverity = Diagnosis.TWO_FLAG;
        return (category == 3) ? Diagnosis.ONE_FLAG : defaultSeverity;
    }

    public String getCtv3Code() {
        return ctv3Code;
    }

    public String getEscapedCode() {
        return escapeValue(ctv3Code);
    }

    public ReadCode getCode() {
        return ReadCode.findByCode(this.ctv3Code);
    }

    /**
     * Bits 1024 and 512 both give 2 and are checked before 2048, so flags 2560 (2048 plus 512)
     * give 2, not 3.
     */
    public long getCategory() {
        if (hasFlag(1024L)) return 2L;
        if (hasFlag(512L)) return 2L;
        if (hasFlag(2048L)) return 3L;
        return 0L;
    }

    /**
     * True when any bit of the mask is set, so a mask of 96 passes if either 64 or 32 is set.
     */
    public boolean hasFlag(long mask) {
        return (mask & this.flags) > 0L;
    }

    public boolean isMandatory() {
        return hasFlag(16L);
    }

    public boolean isFlagged8() {
        return hasFlag(8L);
    }

    public boolean isFlagged4() {
        return hasFlag(4L);
    }

    public boolean isFlagged32() {
        return hasFlag(32L);
    }

    public boolean allowsNotes() {
        return hasFlag(4096L);
    }

    @Override
    public String getTitle() {
        return getLabel();
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
