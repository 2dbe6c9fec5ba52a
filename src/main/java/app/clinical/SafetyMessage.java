/*
 * Describes a product safety message with three values: product id, message text and authority
 * text. getAttributes, getChildren and getExtras present them in three parallel forms, always in
 * the order ProductId, SafetyMessageText, MessageAuthorityText. getItems exposes one child link
 * named ProductId. readFrom reads nothing, so values stay at their defaults here.
 */
package app.clinical;

import java.util.HashMap;

public class SafetyMessage extends AbstractRecord {

	/**
	 * Stays -1 until a value is assigned; nothing shown here changes it.
	 */
	private long productId = -1;

	private String safetyMessageText;

	private String messageAuthorityText;

	public HashMap<String, Object> getAttributes() {
		HashMap<String, Object> attributes = new HashMap<String, Object>();

		attributes.put("ProductId", productId);
		attributes.put("SafetyMessageText", safetyMessageText);
		attributes.put("MessageAuthorityText", messageAuthorityText);

		return attributes;
	}

	public SmartList<DataTypeInfo> getChildren() {
		SmartList<DataTypeInfo> dataTypes = new SmartList<DataTypeInfo>();

		dataTypes.add(new DataTypeInfo("ProductId", 6));
		dataTypes.add(new DataTypeInfo("SafetyMessageText", 0, 300L, false, false));
		dataTypes.add(new DataTypeInfo("MessageAuthorityText", 0, 300L, false, false));
		
		return dataTypes;
	}

	/**
	 * Values follow the same order as the descriptors from getChildren, so each position lines up
	 * with its descriptor.
	 */
	public SmartList<Object> getExtras() {
		SmartList<Object> values = new SmartList<Object>();

		values.add(productId);
		values.add(safetyMessageText);
		values.add(messageAuthorityText);

		return values;
	}

	public SmartList<ChildLink> getItems() {
		ChildLink childLink = new ChildLink();

		childLink.setName("ProductId");

		SmartList<ChildLink> children =  new SmartList<ChildLink>();
		children.add(childLink);

		return children;
	}

	public void readFrom(DataReader reader) throws Exception {
	}

	public ChildLink getUniqueIndex() {
		return null;
	}

	public int getRevision() {
		return 17;
	}

}
