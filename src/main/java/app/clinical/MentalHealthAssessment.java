/*
 * Holds one mental health assessment, read from and written to MHA-prefixed XML attributes, and
 * shows it as a one-line title plus nested detail lines. getItems picks the title from
 * assessmentType. getNestedItems lists the assessment date, then each choice-coded field whose
 * choice name is not blank, and appends "%1" to placeholders for every line it adds. handleResult
 * registers these same choice-coded fields as ignored keys.
 */
package app.clinical;

public class MentalHealthAssessment extends AbstractEventLink implements ItemDetail, ResultHandler {

    private String cpaUniqueId = "";

    private DateTime assessmentDate = DateTime.defaultValue();

    private String settledAccomIndicator = "";

    private String accomStatus = "";

    private String employmentStatus = "";

    private String weeklyHoursWorked = "";

    private String sexualAbuseQuestionAsked = "";

    private String entityName = "";

    private String entityUniqueId = "";

    /**
     * Values 0 to 4 select the titles in getItems, and 3 also hides the sexual abuse line in
     * getNestedItems; other values get the unknown-type title.
     */
    private int assessmentType = 0;

    private DateTime dtValidated = DateTime.nullDate();

    /**
     * Gains one "%1" for each detail line. Nothing here clears it, so each getNestedItems call
     * adds to the entries left by earlier calls.
     */
    private SmartList<String> placeholders = new SmartList<String>();

    /**
     * Absent string attributes become "", a missing type falls back to 0, and the assessment date
     * falls back to DateTime.defaultValue().
     */
    @Override
    public void readFields(XmlTag xml) {
        cpaUniqueId = xml.getAttribute("CPAUniqueId", "");
        assessmentDate = xml.getDateTimeOrAttr("MHADtAssessment", DateTime.defaultValue());
        settledAccomIndicator = xml.getAttribute("MHASettledAccomIndicator", "");
        accomStatus = xml.getAttribute("MHAAccomStatus", "");
        employmentStatus = xml.getAttribute("MHAEmploymentStatus", "");
        weeklyHoursWorked = xml.getAttribute("MHAWeeklyHoursWorked", "");
        sexualAbuseQuestionAsked = xml.getAttribute("MHASexualAbuseQuestionAsked", "");
        entityName = xml.getAttribute("MHAEntityName", "");
        entityUniqueId = xml.getAttribute("MHAEntityUniqueId", "");
        assessmentType = xml.getIntOr("MHAAssessmentType", 0);
        dtValidated = xml.getDateTimeNow("MHADtValidated");
    }

    /**
     * Example: assessmentType 2 gives "CPA Level Assessment", while 7 logs a warning and keeps
     * "Mental Health Assessment (Unknown Type)".
     */
    @Override
    public SmartList<String> getItems(Patient record) {
        String title = Localizer.translateSimple("Mental Health Assessment (Unknown Type)");
        if (assessmentType == 0) {
            title = Localizer.translateSimple("CPA Review");
        } else if (assessmentType == 1) {
            title = Localizer.translateSimple("Assessment");
        } else if (assessmentType == 2) {
            title = Localizer.translateSimple("CPA Level Assessment");
        } else if (assessmentType == 3) {
            title = Localizer.translateSimple("Social Inclusion Assessment");
        } else if (assessmentType == 4) {
            title = Localizer.translateSimple("Risk Assessment");
        } else {
            Logger.logWarning("Unexpected assessmentType: [" + assessmentType + "]");
        }
        return SmartList.singleton(title);
    }

    @Override
    public void writeFields(XmlTag xml, boolean full) {
        xml.setAttribute("CPAUniqueId", cpaUniqueId);
        xml.setDateTimeAttr("MHADtAssessment", assessmentDate);
        xml.setAttribute("MHASettledAccomIndicator", settledAccomIndicator);
        xml.setAttribute("MHAAccomStatus", accomStatus);
        xml.setAttribute("MHAEmploymentStatus", employmentStatus);
        xml.setAttribute("MHAWeeklyHoursWorked", weeklyHoursWorked);
        xml.setAttribute("MHASexualAbuseQuestionAsked", sexualAbuseQuestionAsked);
        xml.setAttribute("MHAEntityName", entityName);
        xml.setAttribute("MHAEntityUniqueId", entityUniqueId);
        xml.setInt("MHAAssessmentType", assessmentType);
        xml.setDateTimeAttr("MHADtValidated", dtValidated);
    }

    /**
     * Treats input as a choice uid and resolves it to the choice's name; a blank name adds neither
     * a line nor a placeholder. Example: text "Employment Status" and a choice named "Part time"
     * add "Employment Status: Part time".
     */
    private void addNonBlankItem(SmartList<SmartList<String>> list, String input, String text) {
        String value = PrunitChoice.getChoiceName(input);
        if (!StringUtils.isBlank(value, false)) {
            list.add(SmartList.singleton(text + ": " + value));
            placeholders.add("%1");
        }
    }

    /**
     * The date line always comes first and always adds a placeholder; each of the other lines
     * appears only if its field resolves to a non-blank choice name.
     */
    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient record) {
        SmartList<SmartList<String>> results = new SmartList<SmartList<String>>();

        String dateTimeItem = Localizer.formatObject("Date/time of assessment: {0}", assessmentDate);
        results.add(SmartList.singleton(dateTimeItem));
        placeholders.add("%1");

        addNonBlankItem(results, settledAccomIndicator, Localizer.translateSimple("Settled Accommodation Indicator"));
        addNonBlankItem(results, accomStatus, Localizer.translateSimple("Accommodation Status"));
        addNonBlankItem(results, employmentStatus, Localizer.translateSimple("Employment Status"));
        addNonBlankItem(results, weeklyHoursWorked, Localizer.translateSimple("Weekly Hours Worked"));
        // For type 3, titled "Social Inclusion Assessment", the sexual abuse question line is left
        // out.
        if (assessmentType != 3) {
            addNonBlankItem(results, sexualAbuseQuestionAsked, Localizer.translateSimple("Sexual Abuse Question Asked"));
        }
        return results;
    }

    @Override
    public <T extends ClinicalEntity> T newEmptyInstance() {
        return (T) new MentalHealthAssessment();
    }

    /**
     * Only the five choice-coded fields are registered; cpaUniqueId and entityUniqueId are not.
     */
    @Override
    public void handleResult(EntityReferenceScanner scanner) {
        scanner.addIgnoredKey(settledAccomIndicator);
        scanner.addIgnoredKey(accomStatus);
        scanner.addIgnoredKey(employmentStatus);
        scanner.addIgnoredKey(weeklyHoursWorked);
        scanner.addIgnoredKey(sexualAbuseQuestionAsked);
    }

    @Override
    public short getIcon() {
        return 44;
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }

    @Override
    public String getTagName() {
        return "MentalHealthAssessment";
    }

    @Override
    public String getTypeDescription() {
        return "Mental Health Assessment";
    }

}
