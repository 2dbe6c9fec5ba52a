/*
 * Sends an empty RequestMissingRefreshes message: it writes and reads no fields, accepts any body,
 * and reports isNew as false.
 */
package app.clinical;

public final class RequestMissingRefreshesMessage extends MessageRequestBase {

    @Override
    protected void writeFields(XmlTag bodyTag) {
        // nothing to write
    }

    @Override
    public String getTagName() {
        return "RequestMissingRefreshes";
    }

    @Override
    public boolean isValid(XmlTag bodyTag) {
        return true;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public void readXml(XmlTag bodyTag) {
        // do nothing
    }

}
