package app.clinical;

/**
 * Asks the server for the records of one table. Without a tag name it is the table's List message
 * (ApiRouteCodec.toListTag), answered with the unique ids of the records; with a tag name it is
 * that message, naming the table in RefreshableType and answered with the records themselves.
 * When asked to, it sends the time of the table's last download as DtLastRetrieved, so that the
 * server can answer with the changes only.
 */
public class EntityRequest extends XmlMessage {

    private int typeId = -1;

    private boolean sendLastRetrieved = false;

    private String tagName = null;

    public EntityRequest(int typeId, boolean sendLastRetrieved) {
        this.typeId = typeId;
        this.sendLastRetrieved = sendLastRetrieved;
    }

    public EntityRequest(int typeId, boolean sendLastRetrieved, String tagName) {
        this(typeId, sendLastRetrieved);
        this.tagName = tagName;
    }

    /** The table asked for. */
    public int getTypeId() {
        return typeId;
    }

    @Override
    public XmlTag buildXml() {
        XmlTag tag;
        if (tagName == null) {
            tag = new XmlTag(ApiRouteCodec.toListTag(typeId));
        } else {
            tag = new XmlTag(tagName);
            tag.setAttribute("RefreshableType", DatabaseEntry.getTagForEntity(typeId));
        }

        if (sendLastRetrieved) {
            // A table never downloaded has no valid date, and the whole table is asked for.
            DateTime lastRetrieved = RefreshableRecord.getLastRetrieved(typeId);
            if (DateTime.isValid(lastRetrieved) && shouldIncludeLastRetrieve(lastRetrieved)) {
                tag.setDateTimeAttr("DtLastRetrieved", lastRetrieved);
            }
        }

        addExtraFields(tag);
        return tag;
    }

    /**
     * Whether the last download time is recent enough to ask for the changes since then.
     */
    public boolean shouldIncludeLastRetrieve(DateTime lastRetrieved) {
        return true;
    }

    /**
     * Adds the request's own fields to the message.
     */
    protected void addExtraFields(XmlTag tag) {
    }

    /**
     * The List reply carries unique ids; a reply to a named message carries the records.
     */
    @Override
    public ReplyMessage createReplyHandler() {
        if (tagName == null) {
            return new RecordListReplyParser(ApiRouteCodec.toListTag(typeId));
        }
        return new ProcessedListReply(tagName, typeId);
    }
}
