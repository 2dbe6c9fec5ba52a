/*
 * Asks the server to add an organisation to the current user's partner groups or remove it,
 * sending the organisation's id and a yes/no join flag. On reply it records success and any
 * failure reason. On success it refreshes screens, updates the local partner set to match and
 * saves the profile.
 */
package app.clinical;

import java.util.HashSet;

public class JoinPartnerGroupRequest extends MessageRequestBase
{
	private Organisation organisation = null;
	private boolean join = false, success = false;
	private String failureReason = null;
	
	public JoinPartnerGroupRequest(Organisation organisation, boolean join)
	{
		this.organisation = organisation;
		this.join = join;
	}

	@Override protected void writeFields(XmlTag node)
	{
		node.setAttribute("organisationId", organisation.getUniqueId());
		node.setYesNo("Join", join);
	}

	@Override public String getTagName()
	{
		return "JoinPatientAppPartnerGroup";
	}
	
	public String getFailureReason()
	{
		return failureReason;
	}

	public boolean isSuccess()
	{
		return success;
	}

	@Override public boolean isValid(XmlTag node)
	{
		return true;
	}

	@Override public void readXml(XmlTag node)
	{
		this.success = node.getBooleanAttr("Success");
		// A missing reason reads as an empty string rather than null.
		this.failureReason = node.getAttribute("FailureReason", "");
		
		if(this.success)
		{
			RefreshableScreen.refreshAll();
			Organisation currentOrganisation = AppState.getUserProfile();
			HashSet<Organisation> partnerGroups = currentOrganisation.getPartners();
			// Adding an organisation that is already present, or removing one that is absent,
			// leaves the HashSet unchanged.
			if(join)
				partnerGroups.add(this.organisation);
			else
				partnerGroups.remove(this.organisation);

			DatabaseService.getInstance().saveStorable(currentOrganisation);
		}
	}

	@Override public boolean isNew()
	{
		return false;
	}
}
