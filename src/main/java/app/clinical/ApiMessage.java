/*
 * Base for messages written as an XML tag named by the subclass. The tag carries a BeginIndex
 * attribute taken from the id set here, followed by the content the subclass writes. Such messages
 * never report themselves as changed or new.
 */
package app.clinical;

abstract public class ApiMessage implements PatientRecordModel {
	/** Written out as the BeginIndex attribute. */
	private int apiMessageId = -1;

	/**
	 * Always logs a report and returns -1 without assigning anything; the id written out comes
	 * from setApiMessageId instead.
	 */
	public final long getOrAssignApiMessageId() {
		AppLogger.reportMessage("Shouldn't be calling getOrAssignApiMessageId() for this message, it does not need an ID.");
		return -1;
	}

	public void setApiMessageId (int id) {
		this.apiMessageId = id;
	}

	public XmlTag getRecord () {
		String tagName = getTagName();
		XmlTag node = new XmlTag(tagName);

		node.setAttributeIfChanged("BeginIndex", "" + apiMessageId, "0");

		writeContent(node);

		return node;
	}

	public abstract void writeContent(XmlTag child);

	abstract public String getValue();

	public boolean isChanged () {
		return false;
	}

	public boolean isNew () {
		return false;
	}

	abstract public String getTagName();
}
