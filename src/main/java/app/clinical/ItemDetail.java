/*
 * Contract for a displayable clinical item with event dates, an icon and text. It also holds two
 * shared comparators: DATE_ORDER2 orders by event date, then by creation date, then by unique id.
 * NAME_ORDER orders by entity name, then by the name shown for the foreground patient.
 */
package app.clinical;

public interface ItemDetail extends NoteContent {
    SortKeyComparator<ItemDetail> DATE_ORDER2 = new SortKeyComparator<ItemDetail>() {
        @Override
        public DateTime primaryKey(ItemDetail x) {
            return x.getDtEvent();
        }

        @Override
        public DateTime secondaryKey(ItemDetail x) {
            return x.getDtEventCreation();
        }

        @Override
        public Comparable tertiaryKey(ItemDetail x) {
            // Every item that is not a ClinicalEntity gets the same empty key here, so this key
            // cannot separate two of them.
            if (x instanceof ClinicalEntity) return ((ClinicalEntity) x).getUniqueId();
            return "";
        }
    };

    SortKeyComparator<ItemDetail> NAME_ORDER = new SortKeyComparator<ItemDetail>() {
        @Override
        public String primaryKey(ItemDetail x) {
            if (x instanceof ClinicalEntity) return ((ClinicalEntity) x).getEntityName();
            return "";
        }

        @Override
        public Comparable secondaryKey(ItemDetail x) {
            // Looks up the foreground patient each time it compares, so the same list can sort
            // differently once the session's patient changes.
            return x.getNameFor(Session.getForegroundPatient());
        }
    };

    String getDisplayText(Patient patient);

    SmartList<String> getItems(Patient patient);

    SmartList<SmartList<String>> getNestedItems(Patient patient);

    void refresh();

    String getNameFor(Patient patient);

    DateTime getDtEvent();

    DateTime getDtEventCreation();

    Event getEvent();

    short getIcon();

    boolean getShouldBeDisplayed();

    String getTitleIcon();

    String getTypeDescription();
}
