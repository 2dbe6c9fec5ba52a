/*
 * Menu entry under the research key that opens an OrganisationSearchScreen2. It is available only
 * when AccessRules.isNotOnlineOrOffline returns true.
 */
package app.clinical;

public class ResearchTask extends ScreenMenuItem
{
    public ResearchTask()
    {
        super(false);
    }

    @Override
    public boolean isAvailable()
    {
        return AccessRules.isNotOnlineOrOffline();
    }

    @Override
    public Screen createScreen()
    {
        return new OrganisationSearchScreen2();
    }

    @Override
    public String actionKey()
    {
        return "research";
    }

    @Override
    public int getActionType()
    {
        return 46;
    }
}
