package app.clinical;

import java.util.ArrayList;

/**
 * Presents a progress graph for each group of measurements in a pager.
 */
class ProgressGraphAdapter extends ListAdapter<PatientWidgetPanel, SmartList<Diagnosis>> {

	/** The time window of the data currently being shown, in milliseconds. */
	private long windowMillis = 31536000000L;

	/**
	 * Constructor.
	 * 
	 * @param ui
	 * @param data
	 */
	public ProgressGraphAdapter(Screen ui, SmartList<SmartList<Diagnosis>> data) {
		super(ui, data);
	}

	/**
	 * Creates an empty PatientWidgetPanel that can hold an
	 * empty GrowthChartScreen.
	 */
	@Override
	public PatientWidgetPanel createLayout(Screen screen, int position) {
		return new PatientWidgetPanel(screen);
	}

	/**
	 * Fills in the appropriate series for each GrowthChartScreen.
	 */
	@Override
	public void bindItem(PatientWidgetPanel holder, SmartList<Diagnosis> data) {
		GrowthChartScreen view = holder.getView();
		view.setMeasurements(data);
		// The limit lines follow the current window, so panels bound later use the latest setting.
		view.addLimitLines(windowMillis);
	}

	@Override
	public void onPrimaryAction(SmartList<Diagnosis> data) {
		// The details screen gets the same window as the graphs.
		ProgressDetailsScreen.show(data, windowMillis);
	}

	/**
	 * Sets the time window shown on the graphs and applies it to the
	 * graphs already created.
	 * @param windowMillis 
	 */
	public void setWindowMillis(long windowMillis) {
		// The window is stored first so panels bound later use it, and existing panels are updated
		// here. The default of 31536000000 ms is 365 × 86,400,000, one 365-day year.
		this.windowMillis = windowMillis;
		ArrayList<PatientWidgetPanel> currentLayouts = getLayouts();
		for (int i = 0; i < currentLayouts.size(); ++i) {
			GrowthChartScreen ui = currentLayouts.get(i).getView();
			ui.addLimitLines(windowMillis);
		}
	}

	@Override
	public String getGhostText() {
		String s = "There are currently no graphs to display. Add some readings to start tracking your progress.";
		// The text is translated on every call.
		return Localizer.translateSimple(s);
	}

	@Override
	public String getItemText(SmartList<Diagnosis> data) {
		return "Go to Progress Details screen";
	}
}
