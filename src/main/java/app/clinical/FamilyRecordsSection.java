package app.clinical;

/**
 * Represents the item on the main menu list that the user can select to view the family section.
 */
public class FamilyRecordsSection extends ScreenMenuItem
{
    /**
     * Sets up a new FamilyRecordsSection.
     */
    public FamilyRecordsSection()
    {
        // Each call to createScreen builds a new FamilyScreen, so no screen state is kept between
        // visits.
        super(true);
        setName("Family");
    }

    @Override
    public Screen createScreen()
    {
        return new FamilyScreen();
    }

    @Override
    public String getIconName()
    {
        return "pat_family_records";
    }

    @Override
    public int getActionType()
    {
        return 8;
    }

    public boolean isFullWidth()
    {
        return true;
    }

    public boolean isCollapsible()
    {
        return true;
    }
}
