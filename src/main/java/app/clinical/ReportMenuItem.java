/*
 * Menu item backed by the navigation action created from its id, which supplies its icon, name,
 * action type and active state. Choosing it reuses the shared MedicalRecordScreen instance,
 * pointed at this item's navigation id.
 */
package app.clinical;

/**
 * Represents a navigable item from the menu.
 */
public class ReportMenuItem extends ScreenMenuItem {
    private NavigationAction item = null;

    public ReportMenuItem(int id) {
        super(true);
        this.item = NavigationAction.create(id);
    }

    @Override
    public String getIconName() {
        return this.item.getIconPath();
    }

    @Override
    public String getName() {
        return this.item.getName();
    }

    @Override
    public int getActionType() {
        return this.item.getId();
    }

    /**
     * True only for navigation ids 57 and 54.
     */
    public boolean isSpecial() {
        int destination = this.item.getId();
        return destination == 57||destination == 54;
    }

    @Override
    public boolean isActive() {
        return this.item.isFocusable();
    }

    @Override
    public Screen createScreen() {
        MedicalRecordScreen screen = MedicalRecordScreen.getInstance();
        screen.setCurrentScreenNavigationId(getActionType());
        return screen;
    }
}
