/*
 * Sends an audit message to be saved. createRequest wraps the message's record in a
 * SaveAuditMessage element, the reply goes to a handler built from the same message, and the
 * failure text reports the message's creation time.
 */
package app.clinical;

public final class SaveAuditMessageTask extends SummaryBlock {
    private AuditMessage message = null;

    public SaveAuditMessageTask(AuditMessage message) {
        this.message = message;
    }

    @Override
    public ReplyMessage createResponseHandler() {
        return new SaveAuditMessageReplyHandler(message);
    }

    @Override
    public String getErrorMessage() {
        return "Failed to save integration message audit for message received on " + message.getCreated();
    }

    @Override
    public XmlTag createRequest() {
        XmlTag saveTag = new XmlTag("SaveAuditMessage");
        saveTag.addChildTag(message.toRecord(true));
        return saveTag;
    }

    @Override
    public BaseEntity getCachedItem() {
        return message;
    }

    @Override
    public boolean isNew() {
        return true;
    }

}
