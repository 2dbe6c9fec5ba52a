/*
 * A patient reminder read from and written to XML with a severity, an optional expiry date, a
 * done-by value and a cancelled flag. As note content it shows its note text as the only item. For
 * nested display it adds one HTML line only when the reminder is cancelled or past its expiry.
 */
package app.clinical;

public class Reminder extends AbstractEventLink implements NoteContent {
    private long severity = -1;
    private DateTime dtExpiry = null;
    private String doneBy = "";
    private boolean cancelled = false;
    private SmartList<String> displayPlaceholders = null;

    @Override
    public void readFields(final XmlTag xmlTag) {
        this.severity = xmlTag.getLong("Severity");
        // An empty or missing DtExpiry leaves the expiry null, which means no expiry date is set.
        this.dtExpiry = xmlTag.getAttributeOrEmpty("DtExpiry").isEmpty() ? null : xmlTag.getDateTimeNow("DtExpiry");
        this.doneBy = xmlTag.getAttributeOrEmpty("DoneBy");
        this.cancelled = xmlTag.getBooleanAttr("Cancelled");
    }

    @Override
    public SmartList<String> getItems(final Patient patient) {
        final SmartList<String> list = new SmartList<String>();
        list.add(this.getNoteText());
        return list;
    }

    @Override
    public void writeFields(final XmlTag xmlTag, final boolean b) {
        xmlTag.setLong("Severity", this.severity);
        xmlTag.setDateTimeIfPresent("DtExpiry", this.dtExpiry);
        xmlTag.setStringIfNotNull("DoneBy", this.doneBy);
        xmlTag.setYesFlag("Cancelled", this.cancelled);
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(final Patient patient) {
        // A reminder counts as expired when an expiry exists and is not after the current time, so
        // an expiry exactly equal to now is already expired. With no expiry it never counts as
        // expired here.
        final DateTime now = DateTime.now();
        final DateTime dtExpiry = this.dtExpiry;
        int n = 0;
        if (dtExpiry != null) {
            n = (dtExpiry.isAfter(now) ? 0 : 1);
        }
        final boolean expired = n != 0;
        // A reminder that is neither cancelled nor expired returns an empty list and leaves
        // displayPlaceholders untouched.
        if (!this.cancelled && !expired) {
            return new SmartList<SmartList<String>>();
        }
        this.displayPlaceholders = new SmartList<String>();
        final SmartList<SmartList<String>> list = new SmartList<SmartList<String>>();
        String text = "<HTML>";
        // Cancelled takes precedence over expired. A reminder that is both shows
        // "<HTML>Cancelled</HTML>" and no expiry date.
        if (this.cancelled) {
            text = "<HTML>" + "Cancelled";
        } else if (expired) {
            text = "<HTML>" + "Expired on " + DateTime.format(this.dtExpiry, 1);
        }
        final String string = text + "</HTML>";
        final SmartList<String> placeholders = new SmartList<String>();
        placeholders.add(string);
        // The placeholder list is recreated on each call that gets this far, so it holds exactly
        // one "%1", matching the single line added to the result.
        this.displayPlaceholders.add("%1");
        list.add(placeholders);
        return list;
    }

    @Override
    public boolean getShouldBeDisplayed() {
        // Hidden in the patient app.
        return !AppState.isPatientApp();
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new Reminder();
    }

    public long getSeverity() {
        return this.severity;
    }

    public boolean isActive() {
        return !this.cancelled && !this.isExpired();
    }

    public boolean isExpired() {
        // Uses DateTime.isNotPast, not the isAfter test in getNestedItems, so the two methods can
        // disagree at the boundary.
        return !DateTime.isNotPast(this.dtExpiry);
    }

    @Override
    public short getIcon() {
        return 5;
    }

    @Override
    public String getTagName() {
        return "Reminder";
    }
}
