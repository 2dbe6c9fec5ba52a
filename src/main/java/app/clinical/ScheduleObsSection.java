package app.clinical;

/**
 * Menu item that lets the user schedule observations.
 */
public final class ScheduleObsSection extends RecordAction
{
    /**
     * Creates the section.
     */
    public ScheduleObsSection()
    {
        setName("Schedule Obs");
    }

    @Override
    protected void performActionImpl()
    {
        ObservationUtil.showScheduleDialog();
    }

    @Override
    public boolean isAvailable()
    {
        // The item is offered only while ObsMode reports observations as enabled.
        return ObsMode.isObsEnabled();
    }

    @Override
    public int getActionType()
    {
        return 68;
    }
}
