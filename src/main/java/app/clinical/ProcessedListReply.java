/*
 * Parses a reply whose children are all entities of one kind. readXml resolves the kind id from
 * the tag name when no id was given, builds each child through DatabaseService.entityForId and
 * processXml, and records the last-retrieved time and the changes-only flag. A visit whose patient
 * cannot be matched is dropped from the result, and a saved Notification2 tells the user about it
 * instead.
 */
package app.clinical;

import java.util.ArrayList;

public class ProcessedListReply<T extends BaseEntity & PatientSession> implements ReplyMessage {

	public ProcessedListReply(String tagName) {
		this.tagName = tagName;
	}

	public ProcessedListReply(String tagName, int kindId) {
		this.tagName = tagName;
		this.kindId = kindId;
	}

	public SmartList<T> parseChildren(XmlTag xml, int kindId) {
		ArrayList<XmlTag> children = xml.getChildren();
		int count = children.size();
		SmartList<T> result = new SmartList<T>(count);
		for (int i = 0; i < count; i++) {

			XmlTag seq = children.get(i);

			// A new entity is created for each child, cast to ClinicalEntity to read the XML and
			// then to T unchecked, so kindId must map to a type that satisfies both.
			ClinicalEntity tmpLinkedEntity = (ClinicalEntity) DatabaseService.entityForId(kindId);
			tmpLinkedEntity.processXml(seq);

			@SuppressWarnings("unchecked")
			T entity = (T) tmpLinkedEntity;

			// A visit is kept when it has no PatientUniqueId or carries a Patient child. Otherwise
			// it becomes a notification with its requested date and staff name.
			if (entity instanceof Visit) {

				if (StringUtils.isNullOrEmpty(seq.getAttributeOrEmpty("PatientUniqueId")))
					result.add(entity);

				else if (seq.getSingleChildNamed("Patient") != null)
					result.add(entity);

				else {
					Visit vis = (Visit) entity;
					DateTime dt = vis.getRequestedDate();
					String reqBy = vis.getRequestedStaffName();

					Notification2 not = Notification2.createNew();
					// The staff name is HTML-encoded because the message is built with <BR>
					// markup.
					reqBy = HtmlEntities.encodeHtml(reqBy);
					not.setMessage("A visit has been downloaded for a patient whose registration has not been saved or whose record you are not able to access. The visit will not display in Mobile Working." + "<BR><BR>Visit Details:" + "<BR> Requested " + dt + "<BR> with " + reqBy);

					// If the save fails, the failure is only reported and parsing goes on.
					if (!DatabaseService.getInstance().saveStorable(not))
						AppLogger.reportMessage("CR: 6982357 - Failed to save notification for unhandled visit " + vis.getUniqueId());
				}

			} else
				result.add(entity);
		}

		return result;
	}

	public DateTime getLastRetrieved() {
		return lastRetrieved;
	}

	public void setLastRetrieved(DateTime lastRetrieved) {
		this.lastRetrieved = lastRetrieved;
	}

	public int getKindId() {
		return kindId;
	}

	@Override
	public String getTagName() {
		return tagName;
	}

	public SmartList<T> getItems() {
		return items;
	}

	public void setItems(SmartList<T> items) {
		this.items = items;
	}

	@Override
	public void readXml(XmlTag xml) throws BookingException {
		String tagName = xml.getName();

		// -1 means the single-argument constructor was used. Once the id is resolved from the tag
		// name, it is kept for later calls.
		if (kindId == -1) {
			kindId = ApiRouteCodec.toTypeId(tagName);
		}

		items = parseChildren(xml, kindId);
		lastRetrieved = xml.getDateTimeAttrLegacy("DtLastRetrieved");

		// A hook for subclasses. It runs after items and lastRetrieved are set but before
		// haveChangesOnly is read.
		readExtra(xml);

		haveChangesOnly = xml.getBooleanAttr("HaveGotChangesOnly");
	}

	public void readExtra(XmlTag xml) {
		// Do nothing here
	}

	@Override
	public boolean isValid(XmlTag xml) {
		return true;
	}

	protected boolean haveChangesOnly = false;

	public boolean getHaveChangesOnly() {
		return haveChangesOnly;
	}

	private SmartList<T> items = null;
	private DateTime lastRetrieved = null;
	private String tagName = "";
	private int kindId = -1;
}
