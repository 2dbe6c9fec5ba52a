/*
 * Stores a single template identifier, read from and written back to the TemplateUniqueId
 * attribute, with no other fields.
 */
package app.clinical;

/**
 * Protocol node naming a template by TemplateUniqueId. It is always required and is shown through
 * ViewLatestVersionWrapper.
 */
public class ViewLatestVersion extends ProtocolNode {
    /**
     * Stays null until loadFields sets it, and saveFields writes it back unchanged.
     */
    private String templateUniqueId = null;

    @Override
    public void loadFields(XmlTag xmlTag) {
        this.templateUniqueId = xmlTag.getAttributeValue("TemplateUniqueId");
    }

    @Override
    public void saveFields(XmlTag xmlTag) {
        xmlTag.setAttribute("TemplateUniqueId", this.templateUniqueId);
    }

    public String getTemplateUniqueId() {
        return this.templateUniqueId;
    }

    @Override
    public EntityWidget createWrapper() {
        return new ViewLatestVersionWrapper(this);
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTagName() {
        return "ViewLatestVersion";
    }
}
