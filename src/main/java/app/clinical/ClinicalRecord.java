/*
 * Read and lookup access to one clinical record: header details such as patient info, start time,
 * title and version, typed lists of its item kinds, and an entry map keyed by ItemKey. Filters
 * such as ItemSelector pick one of these lists as their item source; ItemSelector uses getTasks.
 */
package app.clinical;

import java.util.List;

public interface ClinicalRecord {

    TreeNode getPatientInfo();

    DateTime getStartTime();

    SortableItem getRootNode();

    String getTitle();

    String getDescription();

    /**
     * Reads back what putEntry stored under the same key.
     */
    ResultContext findEntry(ItemKey entryId);

    void putEntry(ItemKey entryId, ResultContext item);

    <T extends HasTitle> List<T> getEthnicityItems();

    <T extends ItemSource2> List<T> getTasks();

    <T extends Timestamped> List<T> getSections();

    <T extends DisplayableWithStyle> List<T> getEvents();

    <T extends CodedItem> List<T> getFilteredItems(RecordItem predicate, boolean requireTimed);

    <T extends ConsultationDetails> List<T> getMedications();

    <T extends AnnouncementSource> List<T> getDiagnoses();

    <T extends NotificationSummary> List<T> getProcedures();

    <T extends OrgInfoProvider> List<T> getAlerts();

    <T extends TaskStatusProvider> CapacityList<T> getTimedRecords();

    <T extends HasTableId> CapacityList<T> getChecks();

    <T extends QuestionItem> List<T> getOrders(boolean referrals);

    <T extends SortableItem> CapacityList<T> getLinkedRecords();

    /**
     * Reports the active flag; AccessRule reads the same name on its items, but this one belongs
     * to the record.
     */
    boolean isActive();

    boolean isLocked();

    void setStatus(String value);

    long getVersion();

    String getKeyTableUniqueId();

    String getLabel(short flags);

    <T extends Timestamped> List<T> getReports();

    <T extends RecordItem> CapacityList<T> queryItems(Reportable query, boolean fromScratch);
}
