/*
 * Request message whose XML is one RetrieveLatestTemplateVersionUniqueIds tag carrying all
 * template ids in one attribute. Replies are read as template version id replies.
 */
package app.clinical;

/**
 * Requests the latest version unique ids of the given templates.
 */

public final class RetrieveTemplateVersionsRequest extends XmlMessage {

	private final SmartList<String> templateIds;

	public RetrieveTemplateVersionsRequest (SmartList<String> templateIds) {
		this.templateIds = templateIds;
	}

	public ReplyMessage getViewModel() { return new TemplateVersionIdsReply(); }

	public XmlTag buildXml () {
		XmlTag result = new XmlTag("RetrieveLatestTemplateVersionUniqueIds");
		// Ids are joined with commas; for example, "a" and "b" give UniqueIds="a,b".
		result.setAttribute("UniqueIds", SmartList.join(templateIds, ","));
		return result;
	}

	public boolean isNew() {return false;}
}
