/*
 * Shows a diagnosis's measurements as a growth chart with date-range buttons, a normal-range
 * summary and a link to historical readings. The constructor stores the items and the reading
 * time. The createViewer override builds the chart from them, and getDetailsModel casts the base
 * viewer back to that chart. handleUnknownAction redraws limit lines for a chosen date range or
 * opens the historical view.
 */
package app.clinical;

public class ProgressDetailsScreen extends GraphViewerScreen
{
	private SmartList<Diagnosis> detailItems = null;
	/**
	 * Stays -1 until the constructor sets it; it becomes the first limit-line value given to the
	 * chart.
	 */
	private long readingTime = -1;

	public ProgressDetailsScreen(SmartList<Diagnosis> items, long lastMeasurementTime)
	{
		super(/* viewItem= */null);

		detailItems = items;
		readingTime = lastMeasurementTime;

		setTitleFormatted("Progress Details");
	}

	/**
	 * Adds one column to the range row: the count in bold title style, centred above its caption,
	 * inserted with weight 1 like its two siblings.
	 */
	private void addRangeRow(LayoutContainer rangeRow, String title, int value)
	{
		LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		LayoutContainer valuePanel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		valuePanel.setTopGap(Spacing.MEDIUM_SMALL);
		valuePanel.setBottomGap(Spacing.MEDIUM_SMALL);
		panel.addChild(valuePanel);

		StyledText valueText = createBodyLabel(String.valueOf(value));
		valueText.setStyle(StyledText.TextStyle.TITLE);
		valueText.setBold(true);
		valuePanel.addAligned(valueText, LayoutContainer.Alignment.CENTRED);

		StyledText titleText = createTextLines(title, 0);
		titleText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
		panel.addAligned(titleText, LayoutContainer.Alignment.CENTRED);

		rangeRow.insertChild(panel, 1);
	}

	public static void show(SmartList<Diagnosis> items, long lastMeasurementTime)
	{
		ProgressDetailsScreen dialog = new ProgressDetailsScreen(items, lastMeasurementTime);
		ScreenRouter.openScreen(dialog);
	}

	/**
	 * Built from the stored items, with limit lines drawn for the stored reading time.
	 */
	@Override
	protected LabelledValueField createViewer()
	{
		GrowthChartScreen details = new GrowthChartScreen(this);
		details.setMeasurements(detailItems);
		details.addLimitLines(readingTime);
		return details;
	}

	/**
	 * Casts the base viewer, so it only works once createViewer's chart is in place.
	 */
	protected GrowthChartScreen getDetailsModel()
	{
		return (GrowthChartScreen) super.getViewer();
	}

	/**
	 * Returns true when a date-range action or "Show historical readings" was handled, and false
	 * to leave any other action to other handlers.
	 */
	@Override
	public boolean handleUnknownAction(String action)
	{
		if (PatientHistoryScreen.isDateRangeAction(action))
		{
			long dateRangeMillis = PatientHistoryScreen.parseDateRangeMillis(action);
			getDetailsModel().addLimitLines(dateRangeMillis);
		}
		else
		{
			if (action.equals("Show historical readings"))
			{
				ShowcaseScreen.show(getDetailsModel().getMeasurement());
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Does nothing when the chart has no range. Otherwise it adds text such as "Normal range: 3.5
	 * - 5.5 mmol/L", an optional target note, and three count columns, end-aligned.
	 */
	public void addNormalRangeInfo(LayoutContainer targetLayout, GrowthChartScreen dModel)
	{
		if (!dModel.hasRange())
			return;
		float lower = dModel.getLowerBound();
		float upper = dModel.getUpperBound();
		String units = dModel.getMeasurement().getUnits();

		// "Normal value range" message
		String rangeText = Localizer.formatThreeObjectsInContext("Normal range: {0} - {1} {2}", "A diagnosis's normal value range", lower, upper, units);
		StyledText rangeLabel = createTextLines(rangeText, 0);
		rangeLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
		targetLayout.addChild(rangeLabel);

		// Target note, if there
		String targetNote = dModel.getTargetNote();
		if (!StringUtils.isNullOrWhiteSpace(targetNote))
		{
			StyledText noteLabel = createTextLines(targetNote, 0);
			noteLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
			targetLayout.addChild(noteLabel);
		}

		LayoutContainer rangePanel = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		targetLayout.addAligned(rangePanel, LayoutContainer.Alignment.END);

		// The counts below, within and above the range feed the rows "Lower than normal", "Normal"
		// and "Higher than normal", in that order.
		int normalValues = dModel.getBelowCount();
		int offNormal = dModel.getWithinCount();
		int offSafety = dModel.getAboveCount();

		addRangeRow(rangePanel, Localizer.translateInContext("Lower than normal", "A diagnosis's normal value range"), normalValues);
		addRangeRow(rangePanel, Localizer.translateInContext("Normal", "A diagnosis's normal value range"), offNormal);
		addRangeRow(rangePanel, Localizer.translateInContext("Higher than normal", "A diagnosis's normal value range"), offSafety);
	}

	/**
	 * With the native feature only the chart is added, stretched at column 1. Otherwise date-range
	 * buttons come before the chart, the stretch column is 2, and range info and the history
	 * button follow.
	 */
	@Override
	public ViewItem createLayout()
	{
		LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		ViewItem details = super.createLayout();
		if (hasNativeFeature())
		{
			panel.setStretchColumn(1);
			panel.addChild(details);
		}
		else
		{
			panel.setStretchColumn(2);
			PatientHistoryScreen.addDateRangeButtons(this, panel);

			panel.addChild(details);
			addNormalRangeInfo(panel, getDetailsModel());
			TextDisplayable linkButton = createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Show historical readings");
			panel.addAligned(linkButton, LayoutContainer.Alignment.END);
		}

		return panel;
	}
}
