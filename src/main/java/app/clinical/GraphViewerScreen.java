/*
 * Shows a copy of a given LabelledValueField on its own screen: the constructor keeps the source
 * field, and createLayout builds a copy bound to this screen, initialises it, hides its expand
 * control and enables px on its value widget. The screen has no toolbar buttons, no refresh, and
 * handles no extra actions.
 */
package app.clinical;

public class GraphViewerScreen extends Screen
{
	private LabelledValueField parent;
	private LabelledValueField viewer;

	public GraphViewerScreen(final LabelledValueField parent)
	{
		this.parent = null;
		this.viewer = null;

		setTitleFormatted("Graph Viewer");
		this.parent = parent;
	}

	public static void openGraphViewer(final LabelledValueField viewer)
	{
		ScreenRouter.openScreen(new GraphViewerScreen(viewer));
	}

	protected LabelledValueField createViewer()
	{
		LabelledValueField viewer = parent.createCopy(this);
		return viewer;
	}

	/**
	 * Returns null until createLayout has run.
	 */
	protected LabelledValueField getViewer()
	{
		return viewer;
	}

	@Override
	public ViewItem createLayout()
	{
		viewer = createViewer();
		viewer.init();
		viewer.setExpandVisible(false);
		viewer.getValueWidget().setPxEnabled(true);

		return viewer;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		return null;
	}

	@Override
	public boolean getRefreshable()
	{
		return false;
	}

	@Override
	public Object fetchRefreshData()
	{
		return null;
	}

	@Override
	public void onRefreshResult(final Object refreshData)
	{
		// Do nothing
	}

	@Override
	public boolean handleUnknownAction(String funcName)
	{
		return false;
	}
}
