package app.clinical;

import java.util.List;

/**
 * A scoring definition an observation is scored and escalated against: its items, its outcome
 * rules, its child groups and its flags. The scoring and timeline code asks for these under other
 * names, which pass on to the ones a definition gives.
 */
public interface Reportable
{
    String getName();

    boolean hasParent();

    boolean isNotDeleted();

    boolean isCodeBlank();

    boolean isFlagOneSet();

    boolean isFlagTwoSet();

    boolean isFlagFourSet();

    long getMinAge();

    long getMinAgeUnit();

    long getMaxAge();

    long getMaxAgeUnit();

    /** The items scored, in order. */
    List<? extends RecordItem> getEntries();

    /** The outcome rules, which say what to do for a score. */
    List<? extends ManagedItem> getOutcomes();

    /** The child groups, scored with this one. */
    List<? extends Reportable> getChildGroups();

    void showNoOutcomesMessage();

    /** Shows the escalation for the scored entry; true when it was handled. */
    boolean escalate(ScheduledItem entry, RecordQuery record);

    /** Applies this group's outcome to the scored entry; true when it was handled. */
    boolean processEscalation(ScheduledItem entry, RecordQuery record);

    default <T> CapacityList<T> getItems()
    {
        return new SmartList<T>((List<T>) getEntries());
    }

    default List<RecordItem> getRecordItems()
    {
        return new SmartList<RecordItem>(getEntries());
    }

    default CapacityList<RecordItem> getReportItems()
    {
        return new SmartList<RecordItem>(getEntries());
    }

    default List<ManagedItem> getRules()
    {
        return new SmartList<ManagedItem>(getOutcomes());
    }

    default List<Reportable> getChildReportables()
    {
        return new SmartList<Reportable>(getChildGroups());
    }

    default boolean isTopLevel()
    {
        return !hasParent();
    }

    /** A group without a code of its own has no total, so no table row for it. */
    default boolean isTableLess()
    {
        return isCodeBlank();
    }

    /** Flag 1: the score is worked out from the items' flags. */
    default boolean usesFlags()
    {
        return isFlagOneSet();
    }

    /** Flag 2: the timeline shows labour outcomes. */
    default boolean hasLabour()
    {
        return isFlagTwoSet();
    }

    /** Flag 4: the timeline shows ward stays. */
    default boolean hasWards()
    {
        return isFlagFourSet();
    }

    /** A child group applies its outcome to the entry scored by its parent. */
    default void applyChild(ScheduledItem entry, ClinicalRecord record)
    {
        processEscalation(entry, (RecordQuery) record);
    }

    /** Below the top level, an entry is recorded while the group is not deleted. */
    default boolean isRecordable(ScheduledItem entry, ClinicalRecord record)
    {
        return isNotDeleted();
    }

    /** Nothing of a definition stays pending between scorings. */
    default void clearPending()
    {
    }

    default void reset()
    {
    }
}
