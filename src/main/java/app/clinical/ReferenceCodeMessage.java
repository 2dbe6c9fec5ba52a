/*
 * Requests the list whose tag ApiRouteCodec derives from the type ID. isLocked and isSaved return
 * true unless that tag maps back to type 64.
 */
package app.clinical;

public class ReferenceCodeMessage extends EntityRequest
{
    private String code = null;

    public ReferenceCodeMessage(int typeId, boolean org)
    {
        super(typeId, org);

        this.code = ApiRouteCodec.toListTag(typeId);
    }

    public boolean isLocked()
    {
        return ApiRouteCodec.toTypeId(this.code) != 64;
    }

    public ReplyMessage getViewModel()
    {
        String listTag = ApiRouteCodec.toListTag(6);

        // The tag for type 6 gets a ListReply; every other tag gets a RecordListReplyParser.
        if(this.code.equals(listTag))
        {
            return new ListReply(this.code);
        }

        return new RecordListReplyParser<>(this.code);
    }

    public boolean isSaved()
    {
        return ApiRouteCodec.toTypeId(this.code) != 64;
    }
}
