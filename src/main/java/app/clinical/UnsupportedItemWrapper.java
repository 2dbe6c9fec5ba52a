package app.clinical;

/**
 * The wrapper of a node the app cannot show: a line saying so, with the node's title when it has
 * one.
 */
public class UnsupportedItemWrapper extends ComponentWrapper<ProtocolNode> {

	public UnsupportedItemWrapper(ProtocolNode node) {
		super(node);
	}

	@Override
	protected ViewItem buildWidget(Screen screen) {
		String title = getEntity().getTitle();
		String text = StringUtils.isBlank(title)
				? Localizer.translateSimple("This item is not supported.")
				: Localizer.formatObject("This item is not supported: {0}", title);
		StyledText label = screen.createTextLines(text, 0);
		label.setStyle(StyledText.TextStyle.BODY_GREY);
		return label;
	}
}
