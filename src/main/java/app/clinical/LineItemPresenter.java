/*
 * Wraps a line item and renders it as a divider line created by the parent screen.
 */
package app.clinical;

public class LineItemPresenter 
extends ComponentWrapper<LineItem> {

	public LineItemPresenter(final LineItem lineData) {
		super(lineData);
	}
	
	@Override
	protected ViewItem buildWidget(Screen parent) {
		return parent.createDividerLine();
	}

}
