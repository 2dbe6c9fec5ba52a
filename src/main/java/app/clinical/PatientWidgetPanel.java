/*
 * Compound widget that stacks one growth chart in a vertical panel, with the chart's px and legend
 * display turned off, and exposes that chart to callers.
 */
package app.clinical;

class PatientWidgetPanel extends AbstractCompoundWidget
{
	private GrowthChartScreen view = null;
	
	public PatientWidgetPanel(Screen screen)
	{
		super(screen);
		initLayout();
	}

	@Override
	protected ActionContainer createLayout(Screen screen)
	{
		RowWrapper stack = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
		// The field is assigned only here, so getView returns null until createLayout has run.
		stack.addChild(view = new GrowthChartScreen(screen));
		view.getValueWidget().setPxEnabled(false);
		
		view.getValueWidget().setLegendEnabled(false);
		
		return stack;
	}
	
	public GrowthChartScreen getView()
	{
		return view;
	}
}
