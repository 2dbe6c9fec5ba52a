/*
 * Builds an empty RetrieveOohCasePriorities request whose reply goes to a new
 * RetrieveOohCasePrioritiesReply; no reply is required.
 */
package app.clinical;

public final class OohCasePrioritiesRequest extends XmlMessage
{
	@Override
	public ReplyMessage getResponseHandler()
	{
		return new RetrieveOohCasePrioritiesReply();
	}

	@Override
	public XmlTag buildXml()
	{
		return new XmlTag("RetrieveOohCasePriorities");
	}

	@Override
	public boolean isReplyRequired()
	{
		return false;
	}
}
