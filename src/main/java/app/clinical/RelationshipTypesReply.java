/*
 * Reads each Type child of the reply into two maps keyed by its ID attribute: one of display names
 * taken from the node's value, and one of Gender attribute values. A repeated ID keeps the last
 * node's values, and every reply counts as valid.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class RelationshipTypesReply implements ReplyMessage {

	private HashMap<String, String> typeNames = new HashMap<>();
	private HashMap<String, String> typeGenders = new HashMap<>();

	public HashMap<String, String> getTypeNames() {
		return typeNames;
	}

	public HashMap<String, String> getTypeGenders() {
		return typeGenders;
	}

	@Override
	public void readXml(XmlTag xml) throws BookingException {

		ArrayList nodes = xml.getChildrenNamed("Type");
		for (int count = 0; count < nodes.size(); count++) {
			XmlTag node = (XmlTag) nodes.get(count);
			String uniqueId = node.getAttributeValue("ID");
			String gender = node.getAttributeValue("Gender");
			String name = node.getValue();
			typeNames.put(uniqueId, name);
			typeGenders.put(uniqueId, gender);
		}
	}

	@Override
	public String getTagName() {
		return "RelationshipTypes";
	}

	@Override
	public boolean isValid(XmlTag xml) {
		return true;
	}

}
