package app.clinical;

/**
 * Schedules the next observation of an action for the current patient: when it is next due and
 * how often it repeats. Saving puts the scheduled action on the patient and closes the screen.
 */
public class ScheduleObsScreen extends Screen
{
    private PxIdentifier action = null;
    private DateTime dtDue = null;
    private long frequencyMins = -1;
    private String comment = "";
    private String description = "";
    private ScheduledObsAction observation = null;
    private ScheduledItem dueSchedule = null;
    private ScheduledObsAction parentObservation = null;
    private NextDueObservationPanel nextDuePanel = null;

    /**
     * @param action the scoring group, fluid balance or template to observe
     * @param dtDue the due date and time offered first
     * @param frequencyMins the repeat in minutes, or -1 if not set
     * @param comment shown under the description when not blank, such as the last result
     * @param description the name of the action
     * @param observation (nullable) the scheduled action whose due time is amended
     * @param dueSchedule (nullable) the schedule that suggested the due time
     * @param parentObservation (nullable) the action just performed, marked completed on save
     */
    public ScheduleObsScreen(PxIdentifier action, DateTime dtDue, long frequencyMins, String comment, String description, ScheduledObsAction observation, ScheduledItem dueSchedule, ScheduledObsAction parentObservation)
    {
        this.action = action;
        this.dtDue = dtDue;
        this.frequencyMins = frequencyMins;
        this.comment = comment;
        this.description = description;
        this.observation = observation;
        this.dueSchedule = dueSchedule;
        this.parentObservation = parentObservation;
        setTitleFormatted("Schedule Obs");
    }

    /**
     * A row with a clock and a short notice, for screens to show while the due time falls in the
     * hour the clocks go back. Callers set its action command and show or hide it.
     */
    public static RowWrapper buildWarningRow(Screen screen)
    {
        RowWrapper row = screen.createPanel(LayoutContainer.Orientation.HORIZONTAL);
        row.setStretchColumn(2);
        row.addAligned(screen.createIconWidget(IconWidget.IconSize.SMALL, "clock"), LayoutContainer.Alignment.CENTRED);
        StyledText text = screen.createTextWithLines("The clocks go back during this period. Tap for details.", 0);
        text.setStyle(StyledText.TextStyle.WARNING);
        row.addAligned(text, LayoutContainer.Alignment.CENTRED);
        return row;
    }

    @Override
    protected ViewItem createLayout()
    {
        LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        layout.setPadding(Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM);
        layout.setItemGap(Spacing.MEDIUM_SMALL);

        StyledText name = createTextLines(description, 0);
        name.setStyle(StyledText.TextStyle.TITLE);
        layout.addChild(name);

        if (!StringUtils.isBlank(comment))
        {
            layout.addChild(createTextLines(comment, 0));
        }

        nextDuePanel = layout.addChild(new NextDueObservationPanel(this, action, dtDue, frequencyMins, observation, parentObservation, dueSchedule));

        setFloatingActionButtonTx("Save");
        return layout;
    }

    @Override
    public boolean handleUnknownAction(String action)
    {
        if (action.equals("Save"))
        {
            // An invalid panel, such as an amended time without a reason, keeps the screen open.
            if (isValid())
            {
                nextDuePanel.saveTo(Session.getCurrentPatient());
                popOrFinish();
            }
            return true;
        }
        return false;
    }
}
