/*
 * Sends a search phrase as the SearchPhrase attribute and turns each Organisation child of the
 * reply into an Organisation object in results. No reply is required, and isValid accepts every
 * reply.
 */
package app.clinical;

import java.util.ArrayList;

public class LiveOrganisationSearch extends MessageRequestBase
{
	private String searchPhrase = "";

	/**
	 * Null until readXml runs; each call then replaces it with a new list, which is empty when the
	 * reply has no Organisation children.
	 */
	private SmartList<Organisation> results = null;

	public LiveOrganisationSearch(final String searchPhrase)
	{
		this.searchPhrase = searchPhrase;
	}

	@Override
	protected void writeFields(XmlTag message) {
		message.setAttribute("SearchPhrase", searchPhrase);
	}

	public SmartList<Organisation> getResults()
	{
		return results;
	}

	@Override
	public void readXml(XmlTag response) {
		ArrayList organisations = response.getChildrenNamed("Organisation");
		results = new SmartList<Organisation>();
		for (int i = 0; i < organisations.size(); i++) {
			XmlTag tag = (XmlTag) organisations.get(i);
			final ClinicalEntity organisation = new Organisation();
			organisation.processXml(tag);
			((ArrayList) results).add(organisation);
		}
	}

	@Override
	public String getTagName() {
		return "LiveOrganisationSearch";
	}

	@Override
	public boolean isValid(XmlTag response)
	{
		return true;
	}

	@Override
	public boolean isReplyRequired()
	{
		return false;
	}

}
