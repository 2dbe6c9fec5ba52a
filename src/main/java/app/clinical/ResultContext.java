/*
 * Carries the state of evaluating one report against one patient: the current item list, an
 * optional map of keyed lists, the ListSpec results recorded so far and the stop flags. Factory
 * methods set the starting flags. populate loads items and hands them to setResults, which stores
 * them, optionally filters by consultation and notifies the listener. The add methods record
 * results that decide whether evaluation continues. countResults turns list and map sizes into a
 * combination count. recordStopState and checkStopConsistency compare an early snapshot of the
 * stop flag with its later value.
 */
package app.clinical;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class ResultContext {
    private ClinicalRecord keyPatient = null;
    private UniqueIdentified report = null;
    private EnteredByFilter listener = null;
    private boolean stopped = false;
    private boolean fullScan = false;
    private boolean flagged = false;
    private boolean forceAll = false;
    private SmartList<ListSpec> results = new SmartList<>();
    private CapacityList list = null;
    private Map<String, CapacityList<? extends EntityNameProvider>> mapByKey = null;
    private Class<? extends CapacityList> resultClass = null;
    private Class mapClass = null;
    private ConsultationRecord consultation = null;
    private ExtendedHashSet<String> keyNames = null;
    private ExtendedHashSet keyTableIds = null;
    /**
     * Snapshot of stopped taken by the first recordStopState call; null means no snapshot yet.
     */
    private Boolean wouldStopEarly = null;
    /**
     * Keeps checkStopConsistency from logging a mismatch more than once per context.
     */
    private boolean mismatchReported = false;

    private ResultContext(ClinicalRecord patient, UniqueIdentified report) {
        this.keyPatient = patient;
        this.report = report;
    }

    /**
     * The XOR with true negates isNullOrEmpty, so this is true exactly when results holds at least
     * one entry.
     */
    private boolean hasAnyResult() {
        return ((SmartList.isNullOrEmpty(getResults()) ^ true) ? 1 : 0) != 0;
    }

    private void trimItems() {
        CollectionUtils.trimListToSize(list);
    }

    /**
     * The first result resets stopped to true, any enabled result sets it to false, and a later
     * disabled result never sets it back. Results are never removed, so once something is added,
     * stopped is true exactly when no added result is enabled. For example, disabled then enabled
     * ends false, and enabled then disabled also ends false.
     */
    private void addResult(ListSpec result) {
        if (SmartList.isNullOrEmpty(results)) {
            stopped = true;
        }

        results.add(result);
        if (result.isEnabled()) {
            stopped = false;
        }
    }

    private AbstractMap createMap() {
        try {
            return (AbstractMap)ReflectionUtils.newInstanceOf(mapClass);
        } catch (Throwable ex) {
            Logger.logError(ex);
            return null;
        }
    }

    /**
     * The listener comes from evaluator.getReportResult(report) and is notified each time
     * setResults runs.
     */
    public static ResultContext create(ClinicalRecord patient, UniqueIdentified report,
            ReportEvaluator evaluator) {
        ResultContext result = new ResultContext(patient, report);
        result.listener = evaluator.getReportResult(report);
        return result;
    }

    /**
     * Replays the given results through addResult, so stopped follows the same rule as live
     * additions; null or empty input leaves stopped false.
     */
    public static ResultContext fromResults(SmartList<ListSpec> results) {
        ResultContext result = new ResultContext(null, null);
        if(!SmartList.isNullOrEmpty(results)) {
            for (int i = 0; i < results.size(); i++) {
                result.addResult(results.get(i));
            }
        }

        return result;
    }

    public static ResultContext createFull(ClinicalRecord patient, UniqueIdentified report) {
        ResultContext result = new ResultContext(patient, report);
        result.stopped = false;
        result.fullScan = true;
        return result;
    }

    public static ResultContext createStopping(ClinicalRecord patient, UniqueIdentified report) {
        ResultContext result = new ResultContext(patient, report);
        result.stopped = true;
        result.fullScan = false;
        result.flagged = true;
        return result;
    }

    /**
     * Keeps only consultation or blood pressure records whose consultation key table id is in
     * keyTableIds. Other item types and items without a consultation are dropped, and the kept
     * items are passed to list.addAllFrom.
     */
    private void filterByConsultation() {
        SmartList newList = new SmartList();
        for (int j = 0; j < list.size(); j++) {
            Object item = list.get(j);
            AnnouncementSource con = null;
            if (item instanceof ConsultationRecord) {
                con = ((ConsultationRecord) item).getConsultationI();
            }
            else if (item instanceof BloodPressureRecord) {
                con = ((BloodPressureRecord) item).getConsultationI();
            }

            if (con != null) {
                long tableId = con.getKeyTable();
                if (keyTableIds.contains(new Long(tableId))) {
                    newList.add(item);
                }
            }
        }

        list.addAllFrom(newList);
    }

    /**
     * Sorts the caller's list in place, keyed on each consultation's date-time, then returns the
     * last element when latest is true and the first otherwise. Null or empty input gives null.
     * Every element must be a ConsultationHolder.
     */
    public static ConsultationHolder pickByDate(CapacityList items,
            final boolean latest) {
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, new SortKeyComparator<ConsultationHolder>() {
                @Override
                public DateTime primaryKey(ConsultationHolder item) {
                    return item.getConsultationI().getConDateTimeUdk();
                }
            });
            if (latest) {
                return (ConsultationHolder)items.get(items.size() - 1);
            }
            else {
                return (ConsultationHolder)items.get(0);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Starts from the current list size, raises it to the largest size among map keys in set, then
     * multiplies by the size of each key not in set. For example, a list of 3 with map {a:2, b:5,
     * c:4} and set {b} gives max(3,5)=5, then 5*2*4=40. An empty list under a key outside set
     * makes the count 0.
     */
    private int countCombinations(Map<String, CapacityList<? extends EntityNameProvider>> map,
            HashSet set) {
        int num = list.size();
        SmartList keys = new SmartList(map.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String s = keys.stringAt(i);
            if (set.contains(s)) {
                int sz = map.get(s).size();
                num = Math.max(num, sz);
            }
        }

        for (int i = 0; i < keys.size(); i++) {
            String s = keys.stringAt(i);
            if (!set.contains(s)) {
                int sz = map.get(s).size();
                num *= sz;
            }
        }

        return num;
    }

    /**
     * Multiplies the sizes of the non-empty lists and ignores null or empty ones. For example,
     * {a:2, b:empty, c:3} counts 6; with no non-empty list the count is 0.
     */
    private int countSimple(Map<String, CapacityList<? extends EntityNameProvider>> map) {
        SmartList keys = new SmartList(map.keySet());
        int num = 0;

        for (int i = 0; i < keys.size(); i++) {
            List items = map.get(keys.stringAt(i));
            if (!CollectionUtils.isNullOrEmpty(items)) {
                if (num == 0) {
                    num = 1;
                }

                num *= items.size();
            }
        }

        return num;
    }

    /**
     * Prefers the current list when it has items. Otherwise it scans map keys in case-insensitive
     * order and takes the first non-empty list whose first element is an EventView. It never
     * returns null: with no list and no match it gives a new empty SmartList, though an existing
     * empty current list is returned as is.
     */
    public List getFirstMatchingList() {
        List result = getCurrentList();
        Map map = getMap();

        if (CollectionUtils.isNullOrEmpty(result)
                && !CollectionUtils.isNullOrEmptyMap(map)) {
            SmartList keys = new SmartList(map.keySet());

            keys.sortCaseInsensitive();

            for (int i = 0; i < keys.size() && CollectionUtils.isNullOrEmpty(result); i++) {
                List list = (List)map.get(keys.stringAt(i));
                if (!CollectionUtils.isNullOrEmpty(list)) {
                    if (list.get(0) instanceof EventView) {
                        result = list;
                    }
                }
            }
        }

        return (result == null ? new SmartList() : result);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isStopped() {
        return stopped;
    }

    public ClinicalRecord getKeyPatient() {
        return keyPatient;
    }

    public UniqueIdentified getReport() {
        return report;
    }

    public SmartList<ListSpec> getResults() {
        return results;
    }

    /**
     * True only when at least one result is recorded and some added result is enabled.
     */
    public boolean isContinuing() {
        return !isStopped() && hasAnyResult();
    }

    /**
     * Logs the report, the patient and both values the first time the current stopped flag differs
     * from the recorded snapshot; nothing happens before a snapshot exists.
     */
    public void checkStopConsistency() {
        if (wouldStopEarly != null && !mismatchReported) {
            boolean actual = isStopped();
            if (actual != wouldStopEarly.booleanValue()) {
                UniqueIdentified report = getReport();
                if (report != null) {
                    Logger.log("Report " + report.getUniqueId() + " - '" + report.getTitle()
                            + "' would give different results");
                }

                ClinicalRecord patient = getKeyPatient();
                if (patient != null) {
                    Logger.log("KeyPatient " + patient.getKeyTableUniqueId());
                }

                Logger.logWarning("actualResult != wouldHaveStoppedEarlyResult ("
                        + actual + " != " + wouldStopEarly + ")");
                mismatchReported = true;
            }
        }
    }

    /**
     * The copy shares the patient, report, result class, map class and listener, but starts with
     * no items, map or results and with every flag false.
     */
    public ResultContext copy() {
        ResultContext result = new ResultContext(keyPatient, report);

        result.setResultClass(resultClass);
        result.setMapClass(mapClass);
        result.listener = listener;
        return result;
    }

    /**
     * Replaces the current list, filters it by consultation when keyTableIds is set, then calls
     * listener.visitItems so the listener sees the filtered list.
     */
    public void setResults(CapacityList<? extends EntityNameProvider> items) {
        list = items;
        if (keyTableIds != null) {
            filterByConsultation();
        }

        if (listener != null) {
            listener.visitItems(this, null);
        }
    }

    public void setForceAll(boolean value) {
        forceAll = value;
    }

    public void setConsultation(ConsultationRecord consultation) {
        this.consultation = consultation;
    }

    public void setMapClass(Class aClass) {
        mapClass = aClass;
    }

    /**
     * The map is created lazily from mapClass, so setMapClass must be given an instantiable class
     * before the first put; if creation returns null, the put throws NullPointerException.
     */
    public void putMapEntry(String key, CapacityList value) {
        if (mapByKey == null) {
            mapByKey = createMap();
        }

        mapByKey.put(key, value);
    }

    public void setResultClass(Class<? extends CapacityList> resultClass) {
        this.resultClass = resultClass;
    }

    public void recordStopState() {
        if (wouldStopEarly == null) {
            wouldStopEarly = isStopped();
        }
    }

    /** A stop state is recorded only where the report would have finished early. */
    public boolean isFinishedEarly() {
        return wouldStopEarly != null;
    }

    /**
     * The entry is marked ok only when the current list is non-null and non-empty; the list is
     * then passed to CollectionUtils.trimListToSize.
     */
    public void addEntryWithList(AgeCriteria criteria) {
        boolean ok = list != null && !list.isEmpty();
        addResult(new ListSpec(criteria, list, ok));
        trimItems();
    }

    public void addEntry(AgeCriteria criteria, boolean ok) {
        addResult(new ListSpec(criteria, ok));
        trimItems();
    }

    public void addFlagEntry(UniqueEntity entity, boolean ok) {
        addResult(new ListSpec(entity, ok));
    }

    public void addEmptyEntry(UniqueEntity keyTable) {
        addResult(new ListSpec(keyTable, null, false));
    }

    public void addChildEntry(UniqueEntity keyTable, ResultContext children, boolean ok) {
        addResult(new ListSpec(keyTable, children, ok));
    }

    /**
     * Instantiates resultClass reflectively and logs and returns null on failure, so resultClass
     * must be set before newResultListWithCapacity calls ensureCapacity on the result.
     */
    public CapacityList newResultList() {
        try {
            return (CapacityList)ReflectionUtils.newInstanceOf(resultClass);
        } catch (Throwable ex) {
            Logger.logError(ex);
            return null;
        }
    }

    public CapacityList newResultListWithCapacity(int capacity) {
        CapacityList result = newResultList();
        result.ensureCapacity(capacity);
        return result;
    }

    /**
     * Runs only while no list is set. Items come from filter.getItems for the key patient and are
     * copied into a new result list before setResults; later calls do nothing.
     */
    public void populate(FilterCriteria filter) throws ServiceException {
        if (list == null) {
            List items = filter.getItems(keyPatient);
            CapacityList results = newResultListWithCapacity(items.size());
            results.addAll(items);
            setResults(results);
        }
    }

    public <T> void filter(FilterCriteria<T> filter, TreeNode node)
            throws ServiceException {
        int size = list.size();
        List result = newResultListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            T item = (T)list.get(i);
            if (filter.matches(item, node)) {
                result.add(item);
            }
        }

        list.addAllFrom(result);
    }

    public boolean isForceAll() {
        return forceAll;
    }

    public ConsultationHolder getLatest(boolean latest) {
        return pickByDate(list, latest);
    }

    /**
     * With no map, a fresh one is created from mapClass, and with no key names an empty set is
     * used. countCombinations applies when a list exists and countSimple otherwise. For example, a
     * list of 2 and map {a:3} with no key names gives 2*3=6.
     */
    public int countResults() {
        Map map = mapByKey;
        if (map == null) {
            map = createMap();
        }

        ExtendedHashSet names = keyNames;
        if (names == null) {
            names = new ExtendedHashSet(0);
        }

        return ((list != null) ? countCombinations(map, names) : countSimple(map));
    }

    public boolean isFullScan() {
        return fullScan;
    }

    public Map<String, CapacityList<? extends EntityNameProvider>> getMap() {
        return mapByKey;
    }

    public ConsultationRecord getConsultation() {
        return consultation;
    }

    /** @deprecated */
    @Deprecated
    public CapacityList<? extends EntityNameProvider> getCurrentList() {
        return list;
    }
}
