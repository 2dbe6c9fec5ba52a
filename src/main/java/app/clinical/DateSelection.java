/*
 * Holds a date with enabled and visible flags; a new instance starts with an empty date, disabled
 * and visible.
 */
package app.clinical;

public class DateSelection {

    private DateTime date = DateTime.empty();
    private boolean enabled = false;
    private boolean visible = true;

    public TreeNode getDate() {
        return date;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
