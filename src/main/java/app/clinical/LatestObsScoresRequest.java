/*
 * Request for the latest observation scores: the XML is a RetrieveLatestObsScores tag whose
 * UniqueIdsList attribute joins the map's keys with commas, and the reply handler receives the
 * same map.
 */
package app.clinical;

public final class LatestObsScoresRequest extends
		XmlMessage {

	private MultiValueMap<String, ObservationWrapper> wrappers = null;

	public LatestObsScoresRequest(MultiValueMap<String, ObservationWrapper> wrappers) {
		this.wrappers = wrappers;
	}

	@Override
	public ReplyMessage getViewModel() {
		return new ObsScoreReplyHandler(wrappers);
	}

	@Override
	public XmlTag buildXml() {
		String ids = SmartList.join(wrappers.keyList(), ",");
		XmlTag tag = new XmlTag("RetrieveLatestObsScores");
		tag.setAttribute("UniqueIdsList", ids);
		return tag;
	}

	@Override
	public boolean isNew() {
		return false;
	}
}
