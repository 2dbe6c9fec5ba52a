/*
 * Request with an empty RetrieveUserAccessRights tag, whose reply AccessRightsReplyParser parses;
 * isNew is always false.
 */
package app.clinical;

public class UserAccessRightsRequest extends XmlMessage
{
	@Override
	public ReplyMessage createReply()
	{
		return new AccessRightsReplyParser();
	}

	@Override
	public XmlTag buildXml()
	{
		return new XmlTag("RetrieveUserAccessRights");
	}

	@Override
	public boolean isNew()
	{
		return false;
	}
}
