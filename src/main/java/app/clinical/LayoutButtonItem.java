package app.clinical;

/**
 * A button made of a row of content above its label, on a card. Pressing it sends the English
 * label to the handler.
 */
public class LayoutButtonItem extends AbstractCompoundWidget
{
	private String label = null;
	private ViewItem content = null;
	private ButtonPressHandler handler = null;
	private Spacing padding = null;

	public LayoutButtonItem(Screen screen, String label, ViewItem content, ButtonPressHandler handler, Spacing padding)
	{
		super(screen);
		this.label = label;
		this.content = content;
		this.handler = handler;
		this.padding = padding;
		initLayout();
	}

	@Override
	protected ActionContainer createLayout(Screen screen)
	{
		RowWrapper card = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
		card.styleAsCard();
		card.setPadding(padding, padding, padding, padding);
		card.addAligned(content, LayoutContainer.Alignment.CENTRED);
		card.addAligned(screen.createTextWithLines(label, 0), LayoutContainer.Alignment.CENTRED);
		card.setClickAction(handler, label);
		card.makeClickable();
		return card;
	}
}
