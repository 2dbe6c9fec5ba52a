package app.clinical;

import java.util.LinkedHashMap;

/**
 * The list which we create to allow people to see what entries they have in a
 * patient's record.
 *
 */
public final class MedicalRecordEntryList extends NavigationAction {

    private SmartList<EventGroup> entries = null;
    private String title;

    public MedicalRecordEntryList(SmartList<Event> events) {
        super();
        // Registers the literal for translation; getName translates the title when it is
        // displayed.
        Localizer.passThrough("Medical Record Entry");
        title = "Medical Record Entry";
        entries = buildPages(events);
    }

    @Override
    public LinkedHashMap<String, SmartList<EventGroup>> getPages() {
        // All groups go on a single page whose key is the empty string.
        return CollectionUtils.singletonLinkedMap("", entries);
    }

    @Override
    public String getName() {
        return Localizer.translateSimple(title);
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public boolean isInitiallyVisible() {
        return false;
    }

    @Override
    public short getCode() {
        return -1;
    }

    /**
     * The default title is replaced by entryKey, which getName then translates.
     */
    public MedicalRecordEntryList(SmartList<? extends NoteContent> listOfItems, String entryKey) {
        Localizer.passThrough("Medical Record Entry");
        this.title = "Medical Record Entry";
        // Not every note is an ItemDetail, so the pages list the entries of the notes' events.
        SmartList<Event> events = new SmartList<Event>();
        for (int i = 0; i < listOfItems.size(); i++) {
            if (listOfItems.get(i).getEvent() != null) {
                events.add(listOfItems.get(i).getEvent());
            }
        }
        entries = buildPages(events);
        this.title = entryKey;
    }

}
