/*
 * Problem record that stores only its header unique id in XML and keeps its linked child entries
 * in an in-memory list filled through addItem. collectEntries flattens the entries of several
 * problems into one duplicate-free list of note content, looking one level into child events.
 */
package app.clinical;

import java.util.ArrayList;

public final class ProblemItem extends AbstractEventLink {
    private String headerUniqueId = "";
    private SmartList<AbstractEventLink> items = new SmartList<>();

    /**
     * Only direct children that are NoteContent are collected; events nested below a child are not
     * visited.
     */
    private static void collectChildEntries(SmartList<NoteContent> result, Event e) {
        ArrayList events = e.getChildEventList();

        for (int j = 0, sz = events.size(); j < sz; j++) {
            AbstractEventLink child = (AbstractEventLink)events.get(j);
            if (child instanceof NoteContent) {
                result.addIfAbsent((NoteContent)child);
            }
        }
    }

    /**
     * For example, a problem with items [note n1, event e], where e has children [n1, n2], gives
     * [n1, n2], because addIfAbsent skips the repeated n1. Items that are neither NoteContent nor
     * Event are skipped.
     */
    public static SmartList<NoteContent> collectEntries(SmartList<ProblemItem> problems) {
        SmartList<NoteContent> result = new SmartList<>();

        for (int i = 0, size = problems.size(); i < size; i++) {
            ProblemItem problem = problems.get(i);
            ArrayList items = problem.getItems();
            for (int j = 0, sz2 = items.size(); j < sz2; j++) {
                AbstractEventLink child = (AbstractEventLink)items.get(j);
                if (child instanceof NoteContent) {
                    result.addIfAbsent((NoteContent)child);
                }
                else if (child instanceof Event) {
                    collectChildEntries(result, (Event)child);
                }
            }
        }

        return result;
    }

    public ProblemItem() {
    }

    @Override
    public void readFields(XmlTag tag) {
        this.headerUniqueId = tag.getAttributeValue("ProblemHeaderUniqueId");
    }

    /**
     * When blankOnly is set a message is reported, but the header id is still written.
     */
    @Override
    public void writeFields(XmlTag tag, boolean blankOnly) {
        if (blankOnly) {
            AppLogger.reportMessage("Problem item being sent to the server. It shouldn\'t be possible to create these using the Clinical API.");
        }
        tag.setAttribute("ProblemHeaderUniqueId", headerUniqueId);
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new ProblemItem();
    }

    /**
     * items becomes null, so addItem, getItems and collectEntries cannot be used on this instance
     * afterwards.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        items = null;
    }

    public void addItem(AbstractEventLink link) {
        items.add(link);
    }

    public SmartList<AbstractEventLink> getItems() {
        return items;
    }

    public String getHeaderUniqueId() {
        return headerUniqueId;
    }

    @Override
    public String getTagName() {
        return "ProblemItem";
    }
}
