/*
 * Maternity labour outcome entry stored under the tag MatLabourOutcome. readFields and writeFields
 * map each field to one XML attribute, and the uid fields use the same default string in both
 * directions. getText shows the pregnancy outcome choice name and getAnswerType returns the birth
 * date. handleResult tells a reference scanner which choice uids to ignore.
 */
package app.clinical;

public class LabourOutcome extends AbstractEventLink implements QuestionItem, ResultHandler {
    private String matLabourUid = "";
    private String matFoetusUid = "";
    private String patientBabyUid = "";
    private DateTime birthDate = DateTime.empty();
    private String pregnancyOutcomeUid = "";
    private short birthOrder = 0;
    private short presentation = 0;
    private short deliveryMethod = 0;
    private boolean waterDelivery = false;
    private String staffMemberDeliveryUid = "";
    /**
     * deliveryLocationType, birthWeight and congenitalAbnormality start at -1 and sex at "U" in a
     * new instance; readFields overwrites all of them from the tag.
     */
    private long deliveryLocationType = -1L;
    private String unitDeliveryUid = "";
    private String birthCareSettingUid = "";
    private String sex = "U";
    private float birthWeight = -1.0F;
    private short congenitalAbnormality = -1;
    private String birthCareSettingChangeReasonUid = "";
    private boolean incomplete = false;

    public LabourOutcome() {
    }

    /**
     * Every field is replaced on each read. Uid attributes fall back to the default string when
     * absent. Sex falls back to an empty string rather than the constructor's "U", and Incomplete
     * falls back to false.
     */
    @Override
    public void readFields(XmlTag tag) {
        this.matLabourUid = tag.getAttribute("MatLabourUid", "ffffffffffffffff");
        this.matFoetusUid = tag.getAttribute("MatFoetusUid", "ffffffffffffffff");
        this.patientBabyUid = tag.getAttribute("PatientBabyUid", "ffffffffffffffff");
        this.birthDate = tag.getDateTimeAttrLegacy("DtBirth");
        this.pregnancyOutcomeUid = tag.getAttribute("PcPregnancyOutcomeUid", "ffffffffffffffff");
        this.birthOrder = tag.getShort("BirthOrder");
        this.presentation = tag.getShort("Presentation");
        this.deliveryMethod = tag.getShort("DeliveryMethod");
        this.waterDelivery = tag.getBooleanAttr("WaterDelivery");
        this.staffMemberDeliveryUid = tag.getAttribute("StaffMemberDeliveryUid", "ffffffffffffffff");
        this.deliveryLocationType = tag.getLong("DeliveryLocationType");
        this.unitDeliveryUid = tag.getAttribute("UnitDeliveryUid", "ffffffffffffffff");
        this.birthCareSettingUid = tag.getAttribute("PcBirthCareSettingUid", "ffffffffffffffff");
        this.sex = tag.getAttribute("Sex", "");
        this.birthWeight = tag.getFloat("BirthWeight");
        this.congenitalAbnormality = tag.getShort("CongenitalAbnormality");
        this.birthCareSettingChangeReasonUid = tag.getAttribute("PcBirthCareSettingChangeReasonUid", "ffffffffffffffff");
        this.incomplete = tag.getBooleanOr("Incomplete", false);
    }

    /**
     * blankOnly is not consulted, so the full field set is written either way. Uid attributes go
     * through setAttributeIfChanged with the same default readFields uses, while Sex, the numbers
     * and the flags are set on every call; WaterDelivery uses setYesFlag and Incomplete uses
     * setYesNo.
     */
    @Override
    public void writeFields(XmlTag tag, boolean blankOnly) {
        tag.setAttributeIfChanged("MatLabourUid", this.matLabourUid, "ffffffffffffffff");
        tag.setAttributeIfChanged("MatFoetusUid", this.matFoetusUid, "ffffffffffffffff");
        tag.setAttributeIfChanged("PatientBabyUid", this.patientBabyUid, "ffffffffffffffff");
        tag.setDateTimeAttr("DtBirth", this.birthDate);
        tag.setAttributeIfChanged("PcPregnancyOutcomeUid", this.pregnancyOutcomeUid, "ffffffffffffffff");
        tag.setShort("BirthOrder", this.birthOrder);
        tag.setShort("Presentation", this.presentation);
        tag.setShort("DeliveryMethod", this.deliveryMethod);
        tag.setYesFlag("WaterDelivery", this.waterDelivery);
        tag.setAttributeIfChanged("StaffMemberDeliveryUid", this.staffMemberDeliveryUid, "ffffffffffffffff");
        tag.setLong("DeliveryLocationType", this.deliveryLocationType);
        tag.setAttributeIfChanged("UnitDeliveryUid", this.unitDeliveryUid, "ffffffffffffffff");
        tag.setAttributeIfChanged("PcBirthCareSettingUid", this.birthCareSettingUid, "ffffffffffffffff");
        tag.setAttribute("Sex", this.sex);
        tag.setFloat("BirthWeight", this.birthWeight);
        tag.setShort("CongenitalAbnormality", this.congenitalAbnormality);
        tag.setAttributeIfChanged("PcBirthCareSettingChangeReasonUid", this.birthCareSettingChangeReasonUid, "ffffffffffffffff");
        tag.setYesNo("Incomplete", this.incomplete);
    }

    @Override
    public String getText() {
        return PrunitChoice.getChoiceName(this.pregnancyOutcomeUid);
    }

    @Override
    public LabourOutcome newEmptyInstance() {
        return new LabourOutcome();
    }

    /**
     * Returns the birth date, which stays DateTime.empty() until readFields sets it from DtBirth.
     */
    @Override
    public DateTime getAnswerType() {
        return this.birthDate;
    }

    public boolean isIncomplete() {
        return this.incomplete;
    }

    /**
     * Only the three choice uids (pregnancy outcome, birth care setting and its change reason) are
     * registered as ignored keys; the labour, foetus, baby, staff and unit uids are not passed to
     * the scanner.
     */
    @Override
    public void handleResult(EntityReferenceScanner scanner) {
        scanner.addIgnoredKey(this.pregnancyOutcomeUid);
        scanner.addIgnoredKey(this.birthCareSettingUid);
        scanner.addIgnoredKey(this.birthCareSettingChangeReasonUid);
    }

    @Override
    public String getTagName() {
        return "MatLabourOutcome";
    }
}
