/*
 * Presents one RecordAction as a list row. The action's name, type and parsed colour go to the
 * ListItem constructor along with two layouts. Badge count, click handling and clickability are
 * passed on to the wrapped action, and two items are equal when their actions are equal.
 */
package app.clinical;

import android.view.View;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ResourceUtils;

public final class ActivityGroupItem extends ListItem {
    private RecordAction item = null;

    /**
     * Turns the action's colour name into a colour int, or 0 when the name is blank. It is static
     * because it runs inside the super(...) arguments, before any field is set.
     */
    private static int getTextWidth(RecordAction item) {
        String colourName = item.getColourName();
        return !StringUtils.isBlank(colourName) ? ResourceUtils.parseColour(colourName, PxApplication.getInstance()) : 0;
    }

    public ActivityGroupItem(RecordAction item) {
        super(item.getName(), item.getActionType(), getTextWidth(item), -1, R.layout.pxpatactivity_list_item, R.layout.pxpatactivity_list_item_child);
        this.item = item;
    }

    @Override
    public String getName() {
        return this.item.getName();
    }

    /**
     * Compares the wrapped actions, so two items built from equal actions count as duplicates in
     * sets or list lookups.
     */
    @Override
    public boolean equals(Object thatObject) {
        if (!(thatObject instanceof ActivityGroupItem)) {
            return false;
        }
        return this.item.equals(((ActivityGroupItem) thatObject).getEntry());
    }

    @Override
    public int hashCode() {
        return this.item.hashCode();
    }

    @Override
    public int getBadgeCount() {
        return this.item.getBadgeCount();
    }

    @Override
    protected void onItemClick(View view) {
        this.item.performAction();
    }

    @Override
    protected boolean isClickable() {
        return this.item.isEnabled();
    }

    public RecordAction getEntry() {
        return this.item;
    }
}
