/*
 * Protocol node with the TemplateBody tag that is marked required but stores no fields of its own;
 * loading and saving do nothing.
 */
package app.clinical;

public class TemplateBody extends ProtocolNode {
    @Override
    public void loadFields(XmlTag xmlTag) {
    }

    @Override
    public void saveFields(XmlTag xmlTag) {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTagName() {
        return "TemplateBody";
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
