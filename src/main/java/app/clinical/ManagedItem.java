/*
 * Declares an attachable record item's state flags, ID, status, timestamp, owner and display text,
 * plus attaching and applying it.
 */
package app.clinical;

/**
 * Represents an item that can be attached to a clinical record.
 */

public interface ManagedItem extends Sized
{
    public static final int defaultValue = RecordFilter.WHITE;

    /**
     * Alias of defaultValue; both equal RecordFilter.WHITE.
     */
    public static final int DEFAULT_VALUE = defaultValue;

    boolean isLocked();

    void attach(ClinicalRecord record);

    boolean isRemovable();

    long getTimestamp();

    boolean isEnabled();

    void applyTo(ScheduledItem container, ClinicalRecord owner);

    boolean matchesAll(SmartList<ManagedItem> others);

    RecordSink getOwner();

    String getDisplayName();

    long getId();

    int getStatus();

    <T extends RecordItem> T getSubItem();

    boolean isReadOnly();

    boolean isValid();

    String getMessageText();
}
