/*
 * Builds a CachePatientDetails message that names the given patients by unique ID, and expects a
 * CachePatientDetails reply.
 */
package app.clinical;

public class CachePatientDetailsRequest extends XmlMessage {

	private SmartList<String> uniqueIdList = null;

	public CachePatientDetailsRequest(SmartList<String> uniqueIdList) {
		this.uniqueIdList = uniqueIdList;
	}

	@Override
	public ReplyMessage getViewModel() {
		return new CachePatientDetails();
	}

	@Override
	public XmlTag buildXml() {
		// All IDs go into one comma-separated attribute, so the list ["a","b"] becomes "a,b".
		String uniqueIdsList = SmartList.join(uniqueIdList, ",");
		XmlTag xml = new XmlTag("CachePatientDetails");
		xml.setAttribute("UniqueIdsList", uniqueIdsList);
		return xml;
	}

	@Override
	public boolean isNew() {
		return false;
	}
}
