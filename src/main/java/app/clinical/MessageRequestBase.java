package app.clinical;

/**
 * Each request is its own reply handler, and subclasses only supply the tag name and the fields.
 */
public abstract class MessageRequestBase extends XmlMessage implements ReplyMessage {
    @Override
    public ReplyMessage getReplyHandler() {
        return this;
    }

    /**
     * Builds the request tag and lets the concrete message write its fields into it.
     */
	@Override
    public final XmlTag buildXml() {
        XmlTag result = new XmlTag(getTagName());
        writeFields(result);
        return result;
    }

    /**
     * Called once per buildXml with a freshly created root tag.
     */
    protected abstract void writeFields(XmlTag root);

    @Override
    public abstract String getTagName();
}
