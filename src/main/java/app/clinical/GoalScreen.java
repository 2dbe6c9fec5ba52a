/*
 * Shows a single goal. createHeader builds the note, summary, progress chart and Record reading
 * button, and populateDetails fills them from the goal and binds the goal to the list adapter.
 * populateDetails first runs from hideFabButton, which also registers for patient updates;
 * showFabButton unregisters. When an update completes, onCompleted swaps in the fresh copy of the
 * goal and fills the widgets again.
 */
package app.clinical;

public class GoalScreen extends SearchableListScreen<PerformanceHistoryList> implements CompletionCallback
{
	private Goal goal = null;
	private StyledText noteLabel = null;
	private StyledText summaryLabel = null;
	private GrowthChartScreen progressView = null;
	private TextDisplayable readingButton = null;
	
	public GoalScreen(Goal goal)
	{
		setTitleFormatted("Goal");
		this.goal = goal;
	}
	
	public static void openGoal(Goal goal)
	{
		ScreenRouter.openScreen(new GoalScreen(goal));
	}
	
	/**
	 * Depends on createHeader having run, because it writes to the widgets that method creates.
	 */
	private void populateDetails()
	{
		// Setup goal details
		String text = goal.getNoteText();
		noteLabel.setText(text);
		
		String summary = goal.describeFull();
		summaryLabel.setText(summary);
		
		boolean isComparable = goal.hasValidComparator();
		readingButton.setVisible(isComparable);
		
		// The chart is shown only when the goal has a valid comparator and at least one matching
		// alert. For a goal whose event was 30 days ago, limit lines are added for 30 days.
		boolean showProgress = false;
		if(isComparable)
		{
			SmartList<Diagnosis> alerts = goal.getMatchingAlerts();
			
			if(!CollectionUtils.isNullOrEmpty(alerts))
			{
				progressView.setMeasurements(alerts);
				
				DateTime now = DateTime.now();
				long days = DateTime.daysBetween(goal.getDEvent(), now);
				
				progressView.addLimitLines(days);
				
				showProgress = true;
			}
		}
		
		progressView.setVisible(showProgress);
		
		getListAdapter().bindRecord(goal);
	}
	
	public void hideFabButton()
	{
		super.hideFabButton();

		getListView().setHasDivider(false);
		populateDetails();

		PatientUpdateListener.getInstance().addListener(this);
	}
	
	public Object fetchRefreshData()
	{
		return RecordMessages.getRefreshErrorMessage();
	}
	
	protected PerformanceHistoryList createAdapter()
	{
		return new PerformanceHistoryList(this);
	}
	
	public void showFabButton()
	{
		super.showFabButton();
		
		PatientUpdateListener.getInstance().removeListener(this);
	}
	
	public Goal getGoal()
	{
		return goal;
	}
	
	public void onCompleted()
	{
		Patient patient = Session.getForegroundPatient();
		SmartList<Goal> goals = patient.getGoals();

		// Finds the goal again by unique ID in the patient's current goals; if it is gone, the old
		// goal and the widgets stay unchanged.
		Goal found = ClinicalEntity.findByUniqueId(goal.getUniqueId(), goals);
		if(found == null)
			return;
		goal = found;
		
		populateDetails();
	}
	
	/**
	 * Unknown actions return false here instead of being passed to the superclass.
	 */
	public boolean handleUnknownAction(String action)
	{
		if(action.equals("Record reading"))
			AddReadingScreen2.openForCode(goal.getTargetReadCode());
		else if(action.equals("Show Progress Details"))
		{
			// Uses the same alerts and day count as the chart, so the details screen matches it.
			SmartList<Diagnosis> alerts = goal.getMatchingAlerts();
			
			DateTime now = DateTime.now();
			long days = DateTime.daysBetween(goal.getDEvent(), now);
			
			ProgressDetailsScreen.show(alerts, days);
		}
		else
			return false;
		
		return true;
	}

	protected ViewItem createHeader()
	{
		LayoutContainer container = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		
		noteLabel = container.addChild(createTextWithLines(0));
		noteLabel.setStyle(StyledText.TextStyle.HEADING);

		summaryLabel = container.addChild(createTextWithLines(0));
		summaryLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
		
		progressView = new GrowthChartScreen(this);
		progressView.setDimensions(-1, 100);
		
		progressView.setExpandVisible(false);
		progressView.getValueWidget().setPxEnabled(false);
		progressView.setActionCommand("Show Progress Details");
		
		container.addChild(progressView);
		
		readingButton = container.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Record reading"));
		
		return container;
	}

	public void onRefreshResult(Object data)
	{
		RecordMessages.openLink(data);
	}
	
	public boolean getRefreshable()
	{
		return true;
	}
}
