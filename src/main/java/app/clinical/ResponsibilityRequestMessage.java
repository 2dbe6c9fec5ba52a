/*
 * Sends a SaveResponsibility request that wraps the responsibility's record. The responsibility is
 * exposed as the cached item, and replies go to SaveResponsibilityReplyHandler.
 */
package app.clinical;

public final class ResponsibilityRequestMessage extends CachedDataSummary
{
	private Responsibility responsibility;
	
	public ResponsibilityRequestMessage(Responsibility responsibility)
	{
		this.responsibility = responsibility;
	}

	public ReplyMessage getViewModel()
	{
		return new SaveResponsibilityReplyHandler();
	}

	/**
	 * Builds an HTML-encoded sentence describing the responsibility rather than returning an ID.
	 */
	public String getPatientId()
	{		
		String staffUserId = responsibility.getResponsibleStaffUniqueId();
		StaffRole responsibleStaff = StaffRole.findCurrentById(staffUserId);
		String responsibleStaffFullName = null;
		
		if(responsibleStaff != null)
			responsibleStaffFullName = responsibleStaff.getPerson().getFormalName();
		else
			responsibleStaffFullName = "An unknown member of staff";

		DateTime endDate = responsibility.getDtEnd();
		// An empty or future end date gives "is" and a past one gives "was". Staff not found as
		// current are named "An unknown member of staff". A missing start date gives "Unknown
		// Time". " to " and the end date are added only when an end date exists, and the
		// responsibility type name always ends the sentence.
		String desc = (DateTime.isEmptyOrFuture(endDate)) ? responsibleStaffFullName + " is " : responsibleStaffFullName + " was ";
		desc += "responsible for ";
		desc += "a patient ";
		desc += " from ";
				
		DateTime startDate = responsibility.getDtStart();
		if(!DateTime.isEmpty(startDate))
			desc += startDate.toDisplayString();
		else
			desc += "Unknown Time";
		
		if(!DateTime.isEmpty(endDate))
		{
			desc += " to ";
			desc += endDate.toDisplayString();
		}
		
		desc += " as ";
		desc += Responsibility.getResponsibilityTypeName(responsibility.getResponsibilityType());
		
		return HtmlEntities.encodeHtml(desc);
	}

	public XmlTag buildXml()
	{
		XmlTag action = new XmlTag("SaveResponsibility");
		action.addChildTag(this.responsibility.toRecord(true));

		return action;
	}
	
	public BaseEntity getCachedItem()
	{
		return responsibility;
	}

	public boolean isNew()
	{
		return false;
	}
}
