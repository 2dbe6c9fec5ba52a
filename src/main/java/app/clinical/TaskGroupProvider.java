/*
 * Builds the paged task view for the foreground patient. Items from getItemsForAction((short) 3)
 * are split by their lock and active flags, grouped by event, and returned under translated page
 * names in insertion order.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Navigation provider which groups the patient's tasks into current, future and past pages.
 *
 */
public class TaskGroupProvider extends NavigationAction {


    @Override
    public LinkedHashMap<String, SmartList<EventGroup>> getPages() {
        ClinicalNode patient = Session.getForegroundPatient();
        ArrayList<ItemDetail> items = patient.getItemsForAction((short) 3);
        SmartList<ItemDetail> currents = new SmartList<ItemDetail>();
        SmartList<ItemDetail> pasts = new SmartList<ItemDetail>();
        SmartList<ItemDetail> futures = new SmartList<ItemDetail>();

        for (int i = 0; i < items.size(); i++) {
            ItemDetail item = items.get(i);
            // The cast requires every item to be Toggleable; any other item throws here.
            Toggleable task = ((Toggleable)item);

            // The order matters: a locked task goes to Current even when active; only unlocked
            // tasks are split into Future when active and Past otherwise.
            if (task.isLocked()) {
                currents.add(item);
            } else if (task.isActive()) {
                futures.add(item);

            } else {
                pasts.add(item);
            }
        }

        SmartList<EventGroup> currentGroups = EventGroup.groupByEvent(currents);
        SmartList<EventGroup> pastGroups = EventGroup.groupByEvent(pasts);
        SmartList<EventGroup> futureGroups = EventGroup.groupByEvent(futures);
        LinkedHashMap<String, SmartList<EventGroup>> result = new LinkedHashMap<String, SmartList<EventGroup>>();

        result.put(Localizer.translateSimple("Current"), currentGroups);

        // Current and Past are always added, even when empty; Future only when it has groups. The
        // LinkedHashMap keeps the order Current, Future, Past.
        if (!SmartList.isEmpty(futureGroups)) {
            result.put(Localizer.translateSimple("Future"), futureGroups);
        }

        result.put(Localizer.translateSimple("Past"), pastGroups);

        return result;
    }


    @Override
    public String getName() {
        return NavigationUtils.getNavigationName(54);
    }


    @Override
    public boolean isFocusable() {
        return TimeLabels.isNotCurrent();
    }


    @Override
    public short getCode() {
        return 4;
    }


    @Override
    public int getId() {
        return 54;
    }


}
