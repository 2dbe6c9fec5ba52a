/*
 * Entity request of type 49 that carries the staff unique id as the StaffUniqueId attribute;
 * FlashMessagesReply parses the reply for the same id.
 */
package app.clinical;

public class StaffLinkRequest extends EntityRequest {
	
	private String staffUniqueId = "";
	
	public StaffLinkRequest(String staffUniqueId) {
		super(49, true);
		this.staffUniqueId = staffUniqueId;
	}

	@Override
	public void addExtraFields(XmlTag requestTag)
	{
		requestTag.setAttribute("StaffUniqueId", staffUniqueId);
	}

	@Override
	public ReplyMessage getViewModel()
	{
		return new FlashMessagesReply(staffUniqueId);
	}
}
