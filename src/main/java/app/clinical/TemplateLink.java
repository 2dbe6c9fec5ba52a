/*
 * Clinical entry that links a template version to another item by the item's type and unique id,
 * with a sequence number. All four fields are read from and written to tag attributes with the
 * same names.
 */
package app.clinical;

public class TemplateLink extends ClinicalEntry {
    private String linkedItemType = null;
    private String linkedItemUniqueId = null;
    private String templateVersionUniqueId = null;
    /**
     * Stays -1 until readFields loads it.
     */
    private long templateSequenceNumber = -1;

    @Override
    public void readFields(XmlTag element) {
        templateSequenceNumber = element.getLong("TemplateSequenceNumber");
        templateVersionUniqueId = element.getAttributeValue("TemplateVersionUniqueId");
        linkedItemType = element.getAttributeValue("LinkedItemType");
        linkedItemUniqueId = element.getAttributeValue("LinkedItemUniqueId");
    }

    @Override
    public void writeFields(XmlTag element, boolean buffer) {
        element.setLong("TemplateSequenceNumber", templateSequenceNumber);
        element.setAttribute("TemplateVersionUniqueId", templateVersionUniqueId);
        element.setAttribute("LinkedItemType", linkedItemType);
        element.setAttribute("LinkedItemUniqueId", linkedItemUniqueId);
    }

    public String getTemplateVersionUid() {
        return templateVersionUniqueId;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        // Returns a fresh, empty link whose fields are filled later by readFields.
        return new TemplateLink();
    }

    @Override
    public String getTagName() {
        return "TemplateLink";
    }
}
