/*
 * Stores a single template unique id as the TemplateUniqueId attribute of a TemplateTo tag. The
 * read and write methods mirror each other, and isRequired always returns true.
 */
package app.clinical;

public class TemplateToElement extends FlaggedEntity {

    private String templateUniqueId = "";

    @Override
    public void readSubclassFields(XmlTag tag) {
        templateUniqueId = tag.getAttributeValue("TemplateUniqueId");
    }

    @Override
    public void writeSubclassFields(XmlTag tag) {
        tag.setAttribute("TemplateUniqueId",templateUniqueId);
    }

    @Override
    public String getTagName() {
        return "TemplateTo";
    }
    @Override
    public boolean isRequired() {
        return true;
    }

}
