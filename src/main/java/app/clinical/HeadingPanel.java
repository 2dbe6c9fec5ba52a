/*
 * Compound widget that shows a single heading line, centred in a vertical column placed inside a
 * horizontal layout.
 */
package app.clinical;

public class HeadingPanel extends AbstractCompoundWidget
{
	private StyledText heading = null;

	public HeadingPanel(Screen screen)
	{
		super(screen);
		initLayout();
	}

	@Override protected ActionContainer createLayout(Screen screen)
	{
		LayoutContainer layout = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		layout.setStretchColumn(1);
		LayoutContainer headingColumn = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		heading = screen.createTextWithLines(0);
		heading.setStyle(StyledText.TextStyle.HEADING);
		headingColumn.addAligned(heading, LayoutContainer.Alignment.CENTRED);
		layout.addChild(headingColumn);
		return layout;
	}

	public void setHeading(String text)
	{
		heading.setText(text);
	}
	
	/**
	 * Translates the text through Localizer before showing it, whereas setHeading shows the text
	 * as given.
	 */
	public void setLocalizedHeading(String text)
	{
		heading.setText(Localizer.translate(text));
	}
}
