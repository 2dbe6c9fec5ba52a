/*
 * A staff skillset entry holding one skillset choice id that is read from and written to the
 * SkillsetChoiceId attribute. When references are scanned it registers that id as a key to ignore.
 */
package app.clinical;

public class StaffSkillset extends ClinicalEntity implements ResultHandler {
    private String skillsetChoiceId = "";

    @Override
    public void readFields(final XmlTag xmlTag) {
        this.skillsetChoiceId = xmlTag.getAttributeOrEmpty("SkillsetChoiceId");
    }

    @Override
    public void writeFields(final XmlTag xmlTag, final boolean b) {
        xmlTag.setAttribute("SkillsetChoiceId", this.skillsetChoiceId);
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new StaffSkillset();
    }

    @Override
    public void handleResult(final EntityReferenceScanner entityReferenceScanner) {
        // An empty id read from a missing attribute is still passed to the scanner.
        entityReferenceScanner.addIgnoredKey(this.skillsetChoiceId);
    }

    @Override
    public String getTagName() {
        return "StaffSkillset";
    }
}
