package app.clinical;

/**
 * A toolbar button of a screen: an icon, a title, the action command that pressing it sends to the
 * screen, and when the toolbar shows it.
 */
public class MenuEntry
{
    /**
     * Whether the button is always on the toolbar, only in the overflow menu, or on the toolbar
     * while there is room.
     */
    public enum Visibility
    {
        ALWAYS, OVERFLOW_ONLY, IF_ROOM
    }

    private String iconName = null;
    private String title = null;
    private String actionCommand = null;
    private Visibility showOption = null;
    private boolean showsTitle = false;

    private MenuEntry(String iconName, String title, String actionCommand, Visibility showOption, boolean showsTitle)
    {
        this.iconName = iconName;
        this.title = title;
        this.actionCommand = actionCommand;
        this.showOption = showOption;
        this.showsTitle = showsTitle;
    }

    /**
     * The title is given already translated.
     */
    public static MenuEntry create(String iconName, String title, String actionCommand, Visibility showOption, boolean showsTitle)
    {
        return new MenuEntry(iconName, title, actionCommand, showOption, showsTitle);
    }

    /**
     * The English name is the action command, and its translation is the title. For example,
     * "Help" sends "Help" whatever the language.
     */
    public static MenuEntry createFromName(String iconName, String name, Visibility showOption, boolean showsTitle)
    {
        return new MenuEntry(iconName, Localizer.translateSimple(name), name, showOption, showsTitle);
    }

    public String getActionCommand()
    {
        return actionCommand;
    }

    public String getIconName()
    {
        return iconName;
    }

    public Visibility getShowOption()
    {
        return showOption;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean showsTitle()
    {
        return showsTitle;
    }
}
