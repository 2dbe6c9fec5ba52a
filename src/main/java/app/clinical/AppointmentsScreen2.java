/*
 * A menu action that is always enabled, builds a new AppointmentsScreen on every createScreen
 * call, and reports action type 36.
 */
package app.clinical;

/**
 * The command for navigating to the appointments screen.
 */
public class AppointmentsScreen2 extends ScreenMenuItem {
    public AppointmentsScreen2() {
        super(true);
        setName("Appointments");
    }

    @Override
    public Screen createScreen() {
        return new AppointmentsScreen();
    }

    @Override
    public int getActionType() {
        return 36;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
