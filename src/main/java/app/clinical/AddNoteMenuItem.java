/*
 * Menu item that builds an AddNoteScreen and opens it with ScreenRouter.openScreen rather than
 * push, is always available, and reports a fixed identifier and action type.
 */
package app.clinical;

public class AddNoteMenuItem extends ScreenMenuItem
{
    public AddNoteMenuItem()
    {
        super(false);
    }

    @Override
    public Screen createScreen()
    {
        return new AddNoteScreen();
    }

    @Override
    public String getIdentifier()
    {
        return "pat_add_note";
    }

    @Override
    public int getActionType()
    {
        return 29;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }
}
