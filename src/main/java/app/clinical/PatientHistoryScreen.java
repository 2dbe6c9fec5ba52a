package app.clinical;

/**
 * My Progress: a graph for each kind of reading the patient has, over a window of time that the
 * buttons above the graphs choose. The toolbar opens the choice of readings to show.
 */
public class PatientHistoryScreen extends Screen
{
	/**
	 * A date range button sends this prefix followed by the window in milliseconds.
	 */
	private static final String DATE_RANGE_PREFIX = "DateRange_";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private ProgressGraphAdapter graphs = null;

	public PatientHistoryScreen()
	{
		setTitleFormatted("My Progress");
	}

	public static boolean isDateRangeAction(String action)
	{
		return action.startsWith(DATE_RANGE_PREFIX);
	}

	/**
	 * For example, "DateRange_604800000" gives 604800000, one week.
	 */
	public static long parseDateRangeMillis(String action)
	{
		return Long.parseLong(action.substring(DATE_RANGE_PREFIX.length()));
	}

	/**
	 * Adds a row of buttons for a window of a month, six months and a year. The screen receives the
	 * pressed button's date range action.
	 */
	public static void addDateRangeButtons(Screen screen, LayoutContainer panel)
	{
		LayoutContainer row = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		addDateRangeButton(screen, row, "1 month", 30);
		addDateRangeButton(screen, row, "6 months", 182);
		addDateRangeButton(screen, row, "1 year", 365);
		panel.addAligned(row, LayoutContainer.Alignment.CENTRED);
	}

	private static void addDateRangeButton(Screen screen, LayoutContainer row, String englishLabel, long days)
	{
		String label = Localizer.translateSimple(englishLabel);
		row.addChild(screen.createButton(TextDisplayable.Emphasis.LOW_EMPHASIS, label, DATE_RANGE_PREFIX + (days * DAY_MILLIS)));
	}

	@Override
	protected ViewItem createLayout()
	{
		LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		panel.setStretchColumn(2);
		addDateRangeButtons(this, panel);

		graphs = new ProgressGraphAdapter(this, PatientEventUtils.getFilteredGroups());
		panel.addChild(createList(graphs));
		return panel;
	}

	@Override
	protected SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		return SmartList.singleton(MenuEntry.createFromName("", "Configure", MenuEntry.Visibility.OVERFLOW_ONLY, false));
	}

	@Override
	public boolean handleUnknownAction(String action)
	{
		if (isDateRangeAction(action))
		{
			graphs.setWindowMillis(parseDateRangeMillis(action));
			return true;
		}
		else if (action.equals("Configure"))
		{
			// Opens the platform's choice of the readings My Progress shows.
			AppFacade.getController().onStart();
			return true;
		}
		return false;
	}
}
