/*
 * Menu item that opens a new OrganisationsScreen; it is offered only when
 * AccessRules.isNotOfflineSetup() is true and is enabled whenever it is shown.
 */
package app.clinical;

/**
 * Menu item to view all organisations.
 */
public class OrganisationsItem extends ScreenMenuItem
{
    public OrganisationsItem()
    {
        super(true);
        setName("Organisations");
    }

    @Override
    public boolean isAvailable()
    {
        return AccessRules.isNotOfflineSetup();
    }

    @Override
    public Screen createScreen()
    {
        return new OrganisationsScreen();
    }

    @Override
    public String getIdentifier()
    {
        return "pat_organisations";
    }

    @Override
    public int getActionType()
    {
        return 38;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }
}
