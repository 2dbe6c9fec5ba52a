/*
 * Arranges children into stacked horizontal rows, starting a new row whenever the current one is
 * wider than maxWidth. children is the only source of items, and relayout rebuilds every row from
 * it on each addChild or width change.
 */
package app.clinical;

/**
 * Layout that fills with items until it wraps.
 */
public class WrappingLayout extends AbstractCompoundWidget implements ActionContainer {
	private SmartList<ViewItem> children = new SmartList<ViewItem>();
	private int maxWidth = -1;
	private LayoutContainer container = null;

	/**
	 * Constructor.
	 * @param s Screen.
	 */
	public WrappingLayout(Screen s) {
		super(s);
		this.initLayout();
	}

	private void relayout() {
		// Until setPadding supplies a positive width, children are stored but no rows are built.
		if (maxWidth <= 0) return;

		container.removeAllChildren();
		SmartList<ViewItem> remaining = new SmartList<ViewItem>(children);

		while (!remaining.isEmpty()) {
			LayoutContainer c = getScreen().createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
			container.addChild(c);

			// add all to the current container
			for (int i = 0; i < remaining.size(); i++) {
				c.addChild(remaining.get(i));
			}

			remaining.clear();

			// Moves trailing children off the row until it fits, but always keeps one, so a single
			// too-wide child gets a row of its own and the loop still ends.
			while (getScreen().getWidgetWidth(c) > maxWidth && c.getChildCount() > 1) {
				int count = c.getChildCount();
				ViewItem child = c.getChildren().peekLast();
				c.remove(count - 1);
				remaining.add(child);
			}

			// Removed children were collected last-first: with A,B,C,D where only A,B fit, [D,C]
			// is reversed to [C,D] for the next row.
			remaining.reverse();
		}
	}

	/**
	 * Add child.
	 * @param child Child element.
	 */
	public void addChild(ViewItem child) {
		children.add(child);
		relayout();
	}

	@Override
	public SmartList<ViewItem> getChildren() {
		return(new SmartList<ViewItem>(children));
	}

	@Override
	protected ActionContainer createLayout(Screen s) {
		container = s.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		return(container);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// maxWidth is taken from right, and only when left differs from right.
		if (left != right) {
			maxWidth = right;
			relayout();
		}
	}
}
