/*
 * Builds a patient's document menu and the document list behind each menu entry. buildEntries
 * takes the distinct type ids of displayed communications, adds an attachments entry when there
 * are displayed attachments, sorts the entries by title and puts the all-documents entry first.
 * Every entry shares one placeholder event with an unset date, and each entry sits in its own
 * EventGroup under a single empty key. When an entry is opened, getGroupedDisplay picks
 * communications, attachments or both according to its filter, drops hidden entries and groups the
 * rest by their own events. getTitle names each entry from the same filter.
 */
package app.clinical;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class DocumentListItem implements NoteContent, ItemDetail
{
    /**
     * The sort key is the localized title from getTitle, so menu order follows the translated
     * text.
     */
    public static final SortKeyComparator<DocumentListItem> titleExtractor = new SortKeyComparator<DocumentListItem>()
    {
        @Override
		public String primaryKey (DocumentListItem t)
        {
            return t.getTitle();
        }
    };

    /** The Event we belong to. */
    private Event event = null;

    /**
     * filter decides which lists getGroupedDisplay draws from and what getTitle shows.
     */
    private DocumentFilter filter = null;
    /**
     * Only read for COMMUNICATIONS; the other factories pass an empty string.
     */
    private String documentType = null;

    public DocumentListItem(Event event, DocumentFilter filter, String documentType)
    {
        this.event = event;
        this.filter = filter;
        this.documentType = documentType;
    }

    public static DocumentListItem allEvents (Event e)
    {
        return new DocumentListItem(e, DocumentFilter.ALL, "");
    }

    public static DocumentListItem communicationsOf (Event e, String documentType)
    {
        return new DocumentListItem(e, DocumentFilter.COMMUNICATIONS, documentType);
    }

    public static DocumentListItem attachmentsOf (Event e)
    {
        return new DocumentListItem(e, DocumentFilter.RECORD_ATTACHMENTS, "");
    }

    public static LinkedHashMap<String, SmartList<EventGroup>> buildEntries (Patient patient)
    {
        // filterEquals keeps items for which getShouldBeDisplayed returns TRUE, so both lists it
        // filters must hold NoteContent items.
        KeyExtractor shownFilter = new KeyExtractor<Boolean, NoteContent>()
        {
            @Override
            public Boolean keyOf (NoteContent item)
            {
                return item.getShouldBeDisplayed();
            }
        };

        SmartList visibleCommunications = SmartList.filterEquals(patient.getCommunications(), Boolean.TRUE, shownFilter);
        // Attachments come from getGoalsFromCare, the same list getGroupedDisplay uses for them.
        SmartList visibleAttachments = SmartList.filterEquals(patient.getGoalsFromCare(), Boolean.TRUE, shownFilter);

        // Need an event to aggregate inside, even if its ID does not matter to us:
        Event e = Event.createForEpisode(patient, null);
        // Every item built below shares this event, so getDtEvent returns unset for each of them.
        e.setDtEvent(DateTime.unset());

        SmartList<DocumentListItem> displayedTypes = new SmartList<DocumentListItem>();

        // The set yields each type id once, so five displayed communications of two types give two
        // entries. The set's order does not matter, because the list is sorted below.
        Iterator types = ExtendedHashSet.mapToSet(visibleCommunications, new KeyExtractor<String, Communication>()
        {
            @Override
            public String keyOf (Communication source)
            {
                return source.getTypeId();
            }
        }).iterator();
        while (types.hasNext())
            displayedTypes.add(DocumentListItem.communicationsOf(e, (String) types.next()));

        // At most one attachments entry is added, and only when at least one attachment is
        // displayed.
        if (!SmartList.isNullOrEmpty(visibleAttachments))
            displayedTypes.add(DocumentListItem.attachmentsOf(e));

        // Sorting before the insertion below keeps All Documents at index 0, whatever its title.
        displayedTypes.sortBy(titleExtractor);

        // All always comes first
        displayedTypes.add(0, DocumentListItem.allEvents(e));
        return groupByEvent(displayedTypes);
    }

    /**
     * Put each item in its own event group under a single empty key.
     * @param displayedTypes Types being displayed
     * @return LinkedHashMap<String, SmartList<EventGroup>>
     */
    private static LinkedHashMap<String, SmartList<EventGroup>> groupByEvent (SmartList<DocumentListItem> displayedTypes)
    {
        // Each menu entry becomes a one-item EventGroup with an empty third list, kept in menu
        // order.
        SmartList<EventGroup> events = new SmartList<EventGroup>(displayedTypes.size());

        for (int i = 0; i < displayedTypes.size(); i++)
        {
            DocumentListItem item = displayedTypes.get(i);
            Event e = item.getEvent();
            SmartList<ItemDetail> dliItems = new SmartList<ItemDetail>(1);
            dliItems.add(item);
            events.add(new EventGroup(e, dliItems, new SmartList<>()));
        }

        return CollectionUtils.singletonLinkedMap("", events);
    }

    /**
     * Get the summary body text for this item.
     *
     * @param patient where to look up code values
     * @return as described
     */
    @Override
    public String getDisplayText (Patient patient)
    {
        // buildSummaryBody uses getItems minus its first entry, which holds the title.
        return ClinicalEntity.buildSummaryBody(patient, this);
    }

    /**
     * Get the items for this note content.
     *
     * @param patient where to look up code values
     * @return a single HTML string holding the title
     */
    @Override
    public SmartList<String> getItems(Patient patient)
    {
        // getItems returns a single entry: the title, passed through appendEscaped inside an HTML
        // wrapper. buildSummaryTitle returns this entry through getNameFor.
        SmartList<String> rc = new SmartList<String> ();
        StringBuilder sb = new StringBuilder ();
        sb.append("<HTML>");
        StringUtils.appendEscaped(sb, getTitle(), false);
        sb.append("</HTML>");
        rc.add(sb.toString());

        return rc;
    }

    @Override
    public short getIcon ()
    {
        return 37;
    }

    /**
     * Sub-type.
     */
    public enum DocumentFilter
    {
        /** All files. */
        ALL,
        /** All communications of a particular type. */
        COMMUNICATIONS,
        /** Record attachments. */
        RECORD_ATTACHMENTS,
    }

    @Override
    public void refresh ()
    {
        // Refreshing opens the showcase screen for this menu entry.
        ShowcaseScreen.show(this);
    }

    @Override
    public String getNameFor (Patient patient)
    {
        return ClinicalEntity.buildSummaryTitle(patient, this);
    }

    /** Group the patient's displayed documents matching this item's filter under a single empty key.
     * @param patient patient whose documents are listed
     * @return grouped documents
     */
    public LinkedHashMap<String, SmartList<EventGroup>> getGroupedDisplay (Patient patient)
    {
        SmartList<Communication> communications = patient.getCommunications();
        SmartList<Attachment> attachments = patient.getGoalsFromCare();

        SmartList items = new SmartList();
        switch( filter )
        {
            case ALL:
                items.addAll( communications );
                items.addAll( attachments );
                break;

            case RECORD_ATTACHMENTS:
                items.addAll( attachments );
                break;

            case COMMUNICATIONS:
                // Communications are grouped by type id, and only the group for documentType is
                // kept.
                SmartList filteredByType = (SmartList) MultiValueMap.groupBy(communications, new KeyExtractor<String, Communication>()
                {
                    @Override
                    public String keyOf (Communication t)
                    {
                        return t.getTypeId();
                    }

                }).get(documentType);

                items.addAll( filteredByType );
                break;

            // Reports the unexpected filter, then falls back to the same lists as ALL.
            default:
                AppLogger.reportMessage("Unhandled action " + filter);
                items.addAll( communications );
                items.addAll( attachments );
                break;
        }

        // Now remove excluded entries:
        for (int itemIndex = items.size() - 1; itemIndex >= 0; itemIndex--)
        {
            // The loop walks backwards, so removing an item does not shift the items still to be
            // checked; every item must be a NoteContent.
            NoteContent nc = (NoteContent) items.get(itemIndex);

            if (!nc.getShouldBeDisplayed())
                items.remove(itemIndex);
        }


        // Unlike buildEntries, the documents here are grouped under their own events.
        return CollectionUtils.singletonLinkedMap("", EventGroup.groupByEvent(items));
    }

    /** Title shown for this item.
     * @return title depending on the filter
     */
    public String getTitle()
    {
        String title;

        switch( filter )
        {
            case ALL:
                title = Localizer.translateSimple("All Documents");
                break;

            case RECORD_ATTACHMENTS:
                title = Localizer.translateSimple("File Attachments");
                break;

            case COMMUNICATIONS:
                // A null or empty choice name falls back to "Other", so an unknown type is still
                // titled, for example "Other Documents".
                String docName = Communication.lookupChoiceName(documentType, null);

                if (StringUtils.isNullOrEmpty(docName))
                    docName = Localizer.translateSimple("Other");

                title = Localizer.formatObjectInContext("{0} Documents","Documents of type X", docName );
                break;

            default:
                AppLogger.reportMessage("Unhandled action " + filter);
                title = Localizer.translateSimple("Unknown");
                break;
        }

        return title;
    }

    @Override
    public Event getEvent ()
    {
        return event;
    }

    @Override
    public DateTime getDtEvent ()
    {
        // Without an event both dates are unset; entries from buildEntries have an event whose
        // date is unset as well.
        return event == null ? DateTime.unset() : event.getDtEvent();
    }

    @Override
    public DateTime getDtEventCreation ()
    {
        return event == null ? DateTime.unset() : event.getDtEventCreation();
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems (Patient patient)
    {
        // This item has no nested items.
        return null;
    }

    @Override
    public boolean getShouldBeDisplayed ()
    {
        // Always true, so a document menu entry is never hidden by display checks.
        return true;
    }

    @Override
    public String getTitleIcon () {
        return "phoenix_change_screens";
    }

    @Override
    public String getTypeDescription ()
    {
        return "Documents";
    }
}
