/*
 * Protocol node for a required "Line" entry: it has no title, reads and writes no XML fields, and
 * is shown through a LineItemPresenter wrapping this node.
 */
package app.clinical;

public class LineItem extends ProtocolNode {

	public LineItem() {
	}

	@Override
	public String getTagName() {
		return "Line";
	}

	@Override
	public void loadFields(XmlTag xmlTag) {
	}

	@Override
	public boolean isRequired() {
		return true;
	}

	@Override
	public EntityWidget createWrapper() {
		return new LineItemPresenter(this);
	}

	@Override
	public void saveFields(XmlTag xmlTag) {

	}

	@Override
	public String getTitle() {
		return null;
	}

}
