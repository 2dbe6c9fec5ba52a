/*
 * Event-linked record that ties a diagnosis, by unique id, to a question, an answer and a template
 * version and sequence number. Instances round-trip through XML attributes: readFields and
 * writeFields use the same five attribute names. substituteIds remaps the diagnosis id on top of
 * whatever ids the base class remaps.
 */
package app.clinical;

import java.util.HashMap;

public class CTV3ScoredAssessmentLink extends AbstractEventLink {

    private String diagId;
    private Long questionId;
    private Long answerId;
    private String templateVersionUid;
    private Long templateSequenceNumber;

    /**
     * Builds an empty link and calls markNew on it; createFor starts from this.
     */
    public static CTV3ScoredAssessmentLink create() {
        CTV3ScoredAssessmentLink link = new CTV3ScoredAssessmentLink();
        link.markNew();
        return link;
    }

    /**
     * Stores the diagnosis's unique id rather than the Diagnosis object, sets the event, then
     * passes the link to patient.addTeam. Question, answer and template fields stay null until
     * they are set.
     */
    public static CTV3ScoredAssessmentLink createFor(Diagnosis diag, Patient patient, Event event) {
        CTV3ScoredAssessmentLink link = create();
        link.setDiagId(diag.getUniqueId());
        link.setEvent(event);
        patient.addTeam(link);
        return link;
    }

    public CTV3ScoredAssessmentLink() {
        this.diagId = null;
        this.questionId = null;
        this.answerId = null;
        this.templateVersionUid = null;
        this.templateSequenceNumber = null;
    }

    public void setTemplateVersionUid(String templateVersionUid) {
        this.templateVersionUid = templateVersionUid;
    }

    /**
     * Reads back the same attribute names writeFields uses. The three numeric fields come back as
     * Long objects, matching the nullable fields the constructor leaves null.
     */
    @Override
    public void readFields(XmlTag sourceTag) {
        this.diagId = sourceTag.getAttributeValue("DiagId");
        this.questionId = sourceTag.getLongObject("QuestionId");
        this.answerId = sourceTag.getLongObject("AnswerId");
        this.templateVersionUid = sourceTag.getAttributeValue("TemplateVersionUniqueId");
        this.templateSequenceNumber = sourceTag.getLongObject("TemplateSequenceNumber");
    }

    @Override
    public void substituteIds(HashMap<String, String> substitutions) {
        super.substituteIds(substitutions);
        this.diagId = ClinicalEntity.substituteUniqueId("CTV3", this.diagId, substitutions);
    }

    @Override
    public void writeFields(XmlTag destTag, boolean isBackup) {
        destTag.setAttribute("DiagId", this.diagId);
        destTag.setLong("QuestionId", this.questionId);
        destTag.setLong("AnswerId", this.answerId);
        destTag.setAttribute("TemplateVersionUniqueId", this.templateVersionUid);
        destTag.setLong("TemplateSequenceNumber", this.templateSequenceNumber);
    }

    public String getTagName() {
        return "CTV3ScoredAssessmentLink";
    }

    public ClinicalEntity newEmptyInstance() {
        return new CTV3ScoredAssessmentLink();
    }

    public Long getAnswerId() {
        return this.answerId;
    }

    public String getDiagId() {
        return this.diagId;
    }

    public Long getQuestionId() {
        return this.questionId;
    }

    public Long getTemplateSequenceNumber() {
        return this.templateSequenceNumber;
    }

    public String getTemplateVersionUid() {
        return this.templateVersionUid;
    }

    public void setAnswerId(Long answerId) {
        this.answerId = answerId;
    }

    public void setDiagId(String diagId) {
        this.diagId = diagId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public void setTemplateSequenceNumber(Long templateSequenceNumber) {
        this.templateSequenceNumber = templateSequenceNumber;
    }
}
