/*
 * Shows ten numbered buttons and a Next button for a wizard host. Next pops the screen; any other
 * action is a number in text form and is passed to the host's removePage as an index.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import app.clinical.TextDisplayable.Emphasis;

class PageSelectorScreen extends Screen
{
	private int screenNumber = -1;
	private Wizard host = null;

	public PageSelectorScreen(int screenNumber, Wizard host)
	{
		this.screenNumber = screenNumber;
		this.host = host;

		setTitle("Screen " + screenNumber);
	}

	@Override
	public boolean handleUnknownAction(String action)
	{
		if (action.equals("Next"))
		{
			popOrFinish();
		}
		else
		{
			// Any action other than Next comes from the numbered buttons, for example "3"; text
			// that is not a number makes parseInt throw.
			int index = Integer.parseInt(action);
			host.removePage(index);
		}

		return true;
	}

	@Override
	public ViewItem createLayout()
	{
		LayoutContainer panel = createHorizontalPanel(Orientation.VERTICAL);

		for (int i = 0; i < 10; i++)
		{
			Emphasis hi = Emphasis.HIGH_EMPHASIS;
			// Marks this screen's own number, so screen 4 labels its fifth button "4 (THIS)"; the
			// action stays the bare index.
			String text = i + "" + (i == screenNumber ? " (THIS)" : "");
			TextDisplayable button = createButton(hi, text, i + "");
			panel.addChild(button);
		}

		TextDisplayable next = createButton(Emphasis.HIGH_EMPHASIS, "Next", "Next");
		panel.addChild(next);

		return panel;
	}
}
