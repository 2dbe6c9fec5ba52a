/*
 * Holds a login result made of a status byte and an XML payload. readFrom reads these as two
 * strings from a DataReader, and getExtras writes them back as the same two strings. getChildren
 * declares those two columns, while getAttributes exposes only the status.
 */
package app.clinical;

import java.util.HashMap;

public final class LoginResponse extends AbstractRecord {
	
	/*
	 * Data fields
	 */
	private byte loginStatus = -1;
	private XmlTag data = null;
	
	@Override
	public HashMap<String, Object> getAttributes() {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("LoginStatus", new Byte(loginStatus));
		return attributes;
	}

	@Override
	public SmartList<DataTypeInfo> getChildren() {
		SmartList<DataTypeInfo> children = new SmartList<DataTypeInfo>();
		children.add(new DataTypeInfo("LoginStatus", 0, 10L, false, false));
		children.add(new DataTypeInfo("Data", 7));
		return children;
	}

	@Override
	public void readFrom(DataReader reader) throws Exception {
		// The first string must be a decimal byte from -128 to 127, or Byte.valueOf throws
		// NumberFormatException and the XML string is never read.
		loginStatus = Byte.valueOf(reader.readString());
		String xml = reader.readString();
		data = FactoryProvider.getFactory().parseXml(xml);
	}

	@Override
	public SmartList<Object> getExtras() {
		SmartList<Object> extras = new SmartList<Object>();
		extras.add("" + (int)loginStatus);
		String xml = FactoryProvider.getFactory().toXmlString(data);
		extras.add(xml);
		return extras;
	}

	@Override
	public int getRevision() {
		return 47;
	}

	@Override
	public ChildLink getUniqueIndex() {
		return null;
	}

	@Override
	public SmartList<ChildLink> getItems() {
		return null;
	}
}
