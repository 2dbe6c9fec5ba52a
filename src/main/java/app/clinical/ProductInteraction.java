/*
 * Describes a record linking a product id to an interaction group id. getChildren declares the two
 * columns, getAttributes and getExtras expose the same two values in that order, and
 * getUniqueIndex makes the pair the unique key.
 */
package app.clinical;

import java.util.HashMap;

public class ProductInteraction extends AbstractRecord {

	private long productId = -1;
	private int interactionGroupId = -1;
	
	@Override
	public HashMap<String, Object> getAttributes() {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		// Autoboxing stores productId as a Long and interactionGroupId as an Integer, matching the
		// long and int fields.
		attributes.put("ProductId", productId);
		attributes.put("InteractionGroupId", interactionGroupId);
		return attributes;
	}

	@Override
	public SmartList<DataTypeInfo> getChildren() {
		SmartList<DataTypeInfo> children = new SmartList<DataTypeInfo>();
		children.add(new DataTypeInfo("ProductId", 6));
		children.add(new DataTypeInfo("InteractionGroupId", 3));
		return children;
	}

	@Override
	public ChildLink getUniqueIndex() {
		ChildLink childLink = new ChildLink();
		childLink.addColumn("ProductId");
		childLink.addColumn("InteractionGroupId");
	 	return childLink;
	}
	
	@Override
	public SmartList<Object> getExtras() {
		SmartList<Object> extras = new SmartList<Object>();
		extras.add(productId);
		extras.add(interactionGroupId);
		return extras;
	}

	@Override
	public int getRevision() {
		return 24;
	}

	@Override
	public void readFrom(DataReader reader) throws Exception {
		//nop
	}

	@Override
	public SmartList<ChildLink> getItems() {
		return null;
	}
}
