/*
 * Row model for the role selection list. Each row is either a section header or a role, and is
 * marked as belonging to the primary or the secondary section.
 */
package px.mw.android.screen.login;

import app.clinical.StaffRole;

public class RoleListItem {
    public static RoleListItem createHeader(boolean isPrimary) {
        // Headers carry no role, so getRole returns null for them. Callers use that to tell header
        // rows from role rows.
        return new RoleListItem(TYPE_HEADER, isPrimary, null);
    }

    public static RoleListItem createRole(StaffRole r, boolean isPrimary) {
        return new RoleListItem(TYPE_ROLE, isPrimary, r);
    }

    private RoleListItem(int type, boolean isPrimary, StaffRole role) {
        this.type = type;
        this.primary = isPrimary;
        this.role = role;
    }

    /**
     * TYPE_UNDEF is only the initial value, and both factories overwrite it.
     */
    private int type = TYPE_UNDEF;
    private boolean primary = false;

    private StaffRole role = null;

    public boolean isPrimary() {return primary;}
    public StaffRole getRole() {return role;}
    public int getType() {return type;}

    private static final int TYPE_UNDEF = -1;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ROLE = 1;
}
