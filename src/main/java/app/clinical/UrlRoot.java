/*
 * A protocol node holding one URL, loaded from and saved to the tag's Url attribute. It starts as
 * an empty string, reports no title and is always marked required.
 */
package app.clinical;

public class UrlRoot extends ProtocolNode {
    private String url;

    public UrlRoot() {
        url = "";
    }

    @Override
    public void loadFields(XmlTag xmlTag) {
        url = xmlTag.getAttributeValue("Url");
    }

    @Override
    public void saveFields(XmlTag xmlTag) {
        xmlTag.setAttribute("Url", url);
    }

    public String getUrl() {
        return url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTagName() {
        return "UrlRoot";
    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
