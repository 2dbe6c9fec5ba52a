/*
 * Record action named Logout with a fixed identifier and action type, available at all times.
 */
package app.clinical;

public class LogoutMenuItem extends ScreenAction
{
    public LogoutMenuItem()
    {
        setName("Logout");
    }

    @Override
    public String getIdentifier()
    {
        return "patientrecord_logout";
    }

    @Override
    public int getActionType()
    {
        return 15;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }
}
