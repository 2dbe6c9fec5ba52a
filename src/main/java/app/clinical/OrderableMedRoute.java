/*
 * Record holding an orderable med id and a route message text. It exposes them as an ordered
 * extras list, as an attribute map keyed by name, and as a two-field schema whose single child
 * link is the med id.
 */
package app.clinical;

import java.util.HashMap;

public class OrderableMedRoute extends AbstractRecord {
	/**
	 * Stays -1 (and the text stays null) until set; getExtras and getAttributes report both as
	 * they are.
	 */
	private int orderableMedId = -1;
	private String routeMessageText = null;

	@Override
	public SmartList<Object> getExtras() {
		// The id comes first, then the text.
		SmartList<Object> values = new SmartList<Object>();
		values.add(Integer.valueOf(orderableMedId));
		values.add(routeMessageText);
		return values;
	}

	@Override
	public HashMap<String, Object> getAttributes() {
		HashMap<String, Object> atts = new HashMap<String, Object>();
		atts.put("OrderableMedId", orderableMedId);
		atts.put("RouteMessageText", routeMessageText);
		return atts;
	}

	@Override
	public ChildLink getUniqueIndex() {
		return null;
	}

	/**
	 * The only child link is named OrderableMedId.
	 */
	@Override
	public SmartList<ChildLink> getItems() {
		ChildLink oml = new ChildLink();
		oml.setName("OrderableMedId");
		SmartList<ChildLink> children = new SmartList<ChildLink>();
		children.add(oml);
		return children;
	}

	@Override
	public SmartList<DataTypeInfo> getChildren() {
		SmartList<DataTypeInfo> children = new SmartList<DataTypeInfo>();
		children.add(new DataTypeInfo("OrderableMedId", 3));
		children.add(new DataTypeInfo("RouteMessageText", 0, 250L, false, false));
		return children;
	}

	@Override
	public int getRevision() {
		return 28;
	}

	@Override
	public void readFrom(DataReader r) throws Exception {
	}
}
