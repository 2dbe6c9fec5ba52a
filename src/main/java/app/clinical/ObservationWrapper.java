/*
 * Builds the per-patient rows of an observations list and puts them in order.
 * buildWrappersForRequest fetches patient records for a location and wraps each one with its
 * scheduled observation actions, stored as TermRecords keyed by PxIdentifier. It then filters the
 * wrappers by specialty and lead consultant, and gives every wrapper the schedulable scoring group
 * ids and a bed number. After loading patient details and latest scores, it splits the wrappers
 * into escalated and other patients and sorts both lists by the user's SortType. The comparators
 * and mappers below read the per-wrapper state that these steps fill in.
 */
package app.clinical;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class ObservationWrapper implements Serializable, PatientInfoReceiver {
    /**
     * Orders by primary result under TermRecord.BY_NAME, and only on a tie by the name order of
     * the patient unit.
     */
    public static final Comparator<ObservationWrapper> DEFAULT_ORDER = new Comparator<ObservationWrapper>() {

        @Override
        public int compare(ObservationWrapper wa, ObservationWrapper wb) {
            TermRecord ia = wa.getPrimaryResult();
            TermRecord br = wb.getPrimaryResult();
            int r = TermRecord.BY_NAME.compare(ia, br);
            if (r == 0) {
                PatientInfo ua = wa.getUnit();
                PatientInfo ub = wb.getUnit();
                r = PersonName.NAME_ORDER.compare(ua, ub);
            }
            return r;
        }
    };

    /**
     * Sorts by the unit's formatted name, which comes from PatientInfo.EMPTY until onResult
     * replaces the unit.
     */
    public static final Comparator2<ObservationWrapper> PATIENT_NAME = new Comparator2<ObservationWrapper>() {

        @Override
        public String primaryKey(ObservationWrapper wrapper) {
            return wrapper.getUnitName();
        }
    };

    public static final Comparator<ObservationWrapper> BED_NUMBER = new Comparator<ObservationWrapper>() {
        @Override
        public int compare(ObservationWrapper wa, ObservationWrapper wb) {
            return StringUtils.compareStrings(wa.getBedNumber(), wb.getBedNumber());
        }
    };

    /**
     * Keys on the status score of the result chosen by getScoringGroupResult.
     */
    public static final Comparator2<ObservationWrapper> LATEST_SCORE_KEY = new Comparator2<ObservationWrapper>() {
        @Override
        public Score primaryKey(ObservationWrapper wrapper) {
            return wrapper.getScoreResult();
        }
    };

    public static final Mapper<PatientInfo, ObservationWrapper> UNIT_KEY = new Mapper<PatientInfo, ObservationWrapper>() {
        @Override
        public PatientInfo keyOf(ObservationWrapper wrapper) {
            return wrapper.getUnit();
        }
    };

    /**
     * A wrapper with no hospital admission keys to the empty string.
     */
    public static final Mapper<String, ObservationWrapper> LEAD_CONSULTANT_KEY = new Mapper<String, ObservationWrapper>() {
        @Override
        public String keyOf(ObservationWrapper wrapper) {
            String id;
            HospitalAdmission2 leadConsultant = wrapper.leadConsultant;
            if (leadConsultant == null) {
                id = "";
            } else {
                id = leadConsultant.getConsultantId();
            }
            return id;
        }
    };
    /**
     * The patient record the wrapper was built from; the patient uid, display name and bed segment
     * all come from it.
     */
    private PatientIdentity source = null;
    /**
     * Replaced by onResult; until then, name sorting and getUnitName see PatientInfo.EMPTY.
     */
    private PatientInfo unit = PatientInfo.EMPTY;
    /**
     * Results keyed by the identifier they came from: scheduled actions under their target action,
     * and scoring groups under a "ScoringGroup" identifier.
     */
    private MultiValueMap<PxIdentifier, TermRecord> scoringGroupResults = new MultiValueMap<>();
    private String bedNumber = null;
    /**
     * initScoringGroups assigns one list instance to every wrapper in a build, so a change made
     * through one wrapper shows in all of them.
     */
    private SmartList<String> scoringGroupUniqueIds = new SmartList<>();
    /**
     * Filled only for escalated patients, by partitionByConsultant.
     */
    private SmartList<String> leadConsultantIds = new SmartList<>();
    /**
     * Set only for ward stays that have a hospital admission uid.
     */
    private HospitalAdmission2 leadConsultant = null;

    public ObservationWrapper(PatientIdentity patient) {
        source = patient;
    }

    /**
     * A null sort type means BedNumber, and an unknown one is logged and sorted like ObsDue.
     */
    private static void applySortType(String sortType, SmartList<ObservationWrapper> wrappers) {
        if (sortType == null) {
            sortType = "BedNumber";
        }
        if (sortType.equals("PatientName")) {
            wrappers.sortBy(PATIENT_NAME);
        } else if (sortType.equals("BedNumber")) {
            wrappers.sortBy(BED_NUMBER);
        } else if (sortType.equals("LatestScore")) {
            // Both passes sort with the reverse flag set. The score pass runs last and sets the
            // final order. The name order left by the first pass survives among equal scores only
            // if the score sort keeps equal items in place.
            wrappers.sortAndMaybeReverse(PATIENT_NAME, true);
            wrappers.sortAndMaybeReverse(LATEST_SCORE_KEY, true);
        } else if (sortType.equals("ObsDue")) {
            wrappers.sortBy(DEFAULT_ORDER);
        } else {
            Logger.logWarning("Unexpected sortType: [" + sortType + "]");
            wrappers.sortBy(DEFAULT_ORDER);
        }
    }

    private static void applySortTypes(SmartList<ObservationWrapper> criticalWrappers, SmartList<ObservationWrapper> nonCriticalWrappers, String sortType) {
        applySortType(sortType, criticalWrappers);
        applySortType(sortType, nonCriticalWrappers);
    }

    /**
     * For each latest vital observation that matches the template codes, finds the scoring group
     * uid mapped to its code. It loads the observation into a TextOutcome score and stores that
     * with notTestable as the default status.
     */
    private void loadScoringGroups(ExtendedHashSet<String> templateCodes, MultiValueMap<String, String> sgUids) {
        ArrayList<VitalObservation> list = VitalObservation.loadLatestFiltered(getPatientUniqueId(), templateCodes);
        for (int i = 0; i < list.size(); i++) {
            VitalObservation obs = list.get(i);
            String code = obs.getCodeString();
            String sgId = sgUids.get(code);
            DateTime dt = obs.getDateTime();
            Score sg = new TextOutcome();
            sg.load(obs);
            PxIdentifier source = new PxIdentifier(sgId, "ScoringGroup");
            Score defaultStatus = Score.notTestable;
            addScoringGroupResult(source, dt, sg, defaultStatus);
        }
    }

    /**
     * Maps each schedulable scoring group's code to its uid, then has every wrapper load its
     * latest observations for those codes.
     */
    private static void loadRefreshableScores(SmartList<ObservationWrapper> all) {
        ArrayList<String> ids = ObservationUtil.getSchedulableIds();
        MultiValueMap<String, String> sgUids = new MultiValueMap();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            ScoringGroup sg = ScoringGroup.findByUniqueId(id);
            String code = sg.getCode();
            sgUids.put(code, id);
        }
        ExtendedHashSet<String> templateCodes = new ExtendedHashSet<>(sgUids.keySet());
        for (int j = 0; j < all.size(); j++) {
            ObservationWrapper wrapper = all.get(j);
            wrapper.loadScoringGroups(templateCodes, sgUids);
        }
    }

    /**
     * Returns false when patient details can't be attached or the score fetch fails. Only whether
     * fetchScoreData returns null is used; the list it returns is not handed back to the caller.
     */
    private static boolean isLoaded(SmartList<ObservationWrapper> all) {
        if (!PatientDetailsCache.attachPatientDetails(all)) {
            return false;
        }
        all = fetchScoreData(all);
        if (all == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null on failure. An empty list comes back unchanged and counts as success.
     */
    private static SmartList<ObservationWrapper> fetchScoreData(SmartList<ObservationWrapper> all) {
        if (all.isEmpty()) {
            return all;
        }
        ObsScoreReplyHandler handler;
        // With this flag on, scores come from locally stored observations and no request is sent.
        if (ClientProperties.isFlagSet(FeatureFlag.UseRefreshableVitalObservations)) {
            loadRefreshableScores(all);
            return all;
        }
        // Groups wrappers by patient uid so the request can cover each patient and its wrappers.
        MultiValueMap<String, ObservationWrapper> wrapperMap = indexByPatientId(all);
        XmlMessage request = new LatestObsScoresRequest(wrapperMap);
        ServerResponse response = ApiClient.send(request);
        if (!response.isOk()) {
            return null;
        }
        ServerResponse r = response;
        handler = (ObsScoreReplyHandler) response.getPayload();
        if (handler == null) {
            Logger.logWarning("handler is null. CR: 928269 " + r.getStatus());
            return null;
        }
        return handler.getSortedWrappers();
    }

    /**
     * The whole pipeline runs even when loading fails, but in that case null is returned instead
     * of the pair. In the pair, the first list holds escalated patients and the second holds the
     * rest.
     */
    public static Pair<SmartList<ObservationWrapper>, SmartList<ObservationWrapper>> buildWrappersForRequest(UserPrefs prefs) {
        SmartList<ObservationWrapper> all;
        String locationUid = prefs.getValue("Locationuid");
        String specialtyUid = prefs.getValue("SpecialtyUid");
        // A missing location is treated as "".
        if (locationUid == null) {
            locationUid = "";
        }
        all = filterBySpecialty(specialtyUid, buildWrappers(fetchObservations(locationUid)));
        String leadConsultantId = prefs.getValueOrDefault("LeadConsultantId", "");
        // The lead consultant filter applies only when the stored id is set. It keeps wrappers
        // whose LEAD_CONSULTANT_KEY equals that id.
        if (!ClinicalEntity.isUniqueIdUnset(leadConsultantId)) {
            all = SmartList.filterEquals(all, leadConsultantId, LEAD_CONSULTANT_KEY);
        }
        // Runs before sorting, so LatestScore sorting can find scoring group results and BedNumber
        // sorting has bed numbers.
        initScoringGroups(all, locationUid);
        boolean loaded = isLoaded(all);
        Pair<SmartList<ObservationWrapper>, SmartList<ObservationWrapper>> p = partitionByConsultant(all);
        SmartList<ObservationWrapper> criticalWrappers = p.getFirst();
        SmartList<ObservationWrapper> nonCriticalWrappers = p.getSecond();
        sortWrappers(prefs, criticalWrappers, nonCriticalWrappers);
        if (loaded) {
            return new Pair(criticalWrappers, nonCriticalWrappers);
        }
        return null;
    }

    /**
     * The critical list is sorted first, so if the second sort throws IllegalArgumentException the
     * critical list is already in order. The exception is logged, not rethrown.
     */
    public static void sortWrappers(UserPrefs prefs, SmartList<ObservationWrapper> criticalWrappers, SmartList<ObservationWrapper> nonCriticalWrappers) {
        String sortType = prefs.getValue("SortType");
        try {
            applySortTypes(criticalWrappers, nonCriticalWrappers, sortType);
        } catch (IllegalArgumentException e) {
            Logger.log("Trying to sort obs wrappers, but had error. SortType: " + sortType + ".");
            Logger.logError(e);
        }
    }

    /**
     * Patients with any escalation for role "All" go to the first list, and each one gets the
     * unique ids of its escalations as lead consultant ids. All other patients go to the second
     * list, and both lists keep the input order.
     */
    private static Pair<SmartList<ObservationWrapper>, SmartList<ObservationWrapper>> partitionByConsultant(SmartList<ObservationWrapper> all) {
        HashMap<String, SmartList<Escalation>> escalationMap = Escalation.getEscalationsByRole("All");
        HashSet<String> escalatedPatientIds = new ExtendedHashSet<>(escalationMap.keySet());
        SmartList<ObservationWrapper> newAll = new SmartList<>();
        SmartList<ObservationWrapper> others = new SmartList<>();
        for (int i = 0; i < all.size(); i++) {
            SmartList<String> leadConsultantUniqueIds;
            ObservationWrapper wrapper = all.get(i);
            String patientId = wrapper.getPatientUniqueId();
            if (escalatedPatientIds.contains(patientId)) {
                newAll.add(wrapper);
                leadConsultantUniqueIds = ClinicalEntity.uniqueIdsOf((SmartList) escalationMap.get(patientId));
                wrapper.setLeadConsultantIds(leadConsultantUniqueIds);
            } else {
                others.add(wrapper);
            }
        }
        return new Pair<>(newAll, others);
    }

    /**
     * Every wrapper shares the same schedulable id list. Each bed number is formatted from the
     * patient record and the location uid.
     */
    private static void initScoringGroups(SmartList<ObservationWrapper> all, String locationUid) {
        SmartList<String> scoringGroupUniqueIds = ObservationUtil.getSchedulableIds();
        for (int i = 0; i < all.size(); i++) {
            ObservationWrapper wrapper = all.get(i);
            wrapper.scoringGroupUniqueIds = scoringGroupUniqueIds;
            wrapper.resolveBedNumber(locationUid);
        }
    }

    /**
     * Turns each scheduled observation action into a TermRecord keyed by the action it performs.
     * The record uses the due date as its sort date, the action's description as its comment and
     * the action's uid as its text.
     */
    private static ObservationWrapper buildWrapper(PatientIdentity p) {
        ObservationWrapper wrapper = new ObservationWrapper(p);
        String pid = p.getPatientUniqueId();
        ArrayList<ScheduledObsAction> actions = ScheduledObsAction.loadByPatientUid(pid);
        for (int i = 0; i < actions.size(); i++) {
            ScheduledObsAction action = actions.get(i);
            DateTime dt = action.getDueDate();
            PxIdentifier source = action.getActionToPerform();
            TermRecord result = new TermRecord(source);
            result.setSortDate(dt);
            result.setComment(action.getActionDescription());
            result.setText(action.getUniqueId());
            wrapper.addResult(result);
        }
        if (p instanceof WardStay) {
            String hospitalUid = ((WardStay) p).getHospitalAdmissionUid();
            if (!ClinicalEntity.isUniqueIdUnset(hospitalUid)) {
                // The record fetched by the admission uid is what LEAD_CONSULTANT_KEY reads the
                // consultant id from.
                wrapper.leadConsultant = (HospitalAdmission2) RecordService.getInstance().getRecord(82, hospitalUid);
            }
        }
        return wrapper;
    }

    private static SmartList<ObservationWrapper> buildWrappers(SmartList<PatientIdentity> patients) {
        SmartList<ObservationWrapper> all = new SmartList<>();
        for (int i = 0; i < patients.size(); i++) {
            PatientIdentity p = patients.get(i);
            all.add(buildWrapper(p));
        }
        return all;
    }

    /**
     * An empty specialty returns the same list unchanged. Otherwise a wrapper stays when
     * getLocationUid is empty or equals the specialty uid.
     */
    private static SmartList<ObservationWrapper> filterBySpecialty(String specialtyUid, SmartList<ObservationWrapper> all) {
        if (StringUtils.isEmpty(specialtyUid)) {
            return all;
        }
        SmartList<ObservationWrapper> filtered = new SmartList<>();
        for (int i = 0; i < all.size(); i++) {
            ObservationWrapper wrapper = all.get(i);
            String locationUid = wrapper.getLocationUid();
            if (StringUtils.isEmpty(locationUid) || locationUid.equals(specialtyUid)) {
                filtered.add(wrapper);
            }
        }
        return filtered;
    }

    public static MultiValueMap<String, ObservationWrapper> indexByPatientId(SmartList<ObservationWrapper> all) {
        MultiValueMap<String, ObservationWrapper> wrapperMap = new MultiValueMap<>();
        for (int i = 0; i < all.size(); i++) {
            ObservationWrapper wrapper = all.get(i);
            wrapperMap.put(wrapper.getPatientUniqueId(), wrapper);
        }
        return wrapperMap;
    }

    /**
     * Returns the patient record's display name, which filterBySpecialty compares with the
     * specialty uid.
     */
    private String getLocationUid() {
        return source.getDisplayName();
    }

    /**
     * When the uid is blank and ObservationUtil.isAeSite() holds, every patient of each of the
     * three record types is fetched. Otherwise templates for the uid are looked up per type.
     * Results for all types are appended in tag order.
     */
    private static SmartList<PatientIdentity> fetchObservations(String specialtyUid) {
        boolean aeMode = StringUtils.isBlank(specialtyUid) && ObservationUtil.isAeSite();
        SmartList<Integer> tags = SmartList.of(new Integer[]{72, 85, 96});
        SmartList<PatientIdentity> all = new SmartList<>();
        for (int i = 0; i < tags.size(); i++) {
            int tag = tags.intAt(i);
            SmartList patients = aeMode
                    ? RecordService.getInstance().fetchPatientsByType(tag)
                    : ObservationUtil.findTemplatesFor(tag, specialtyUid, true, true);
            all.addAll(patients);
        }
        return all;
    }

    private void resolveBedNumber(String specialtyUid) {
        bedNumber = ObservationUtil.formatSegment(source, specialtyUid);
    }

    public void setLeadConsultantIds(SmartList<String> leadConsultantIds) {
        this.leadConsultantIds = leadConsultantIds;
    }

    public void addResult(TermRecord result) {
        PxIdentifier source = result.getSource();
        scoringGroupResults.put(source, result);
    }

    /**
     * Reuses the result already stored for the source, or adds a new one, then overwrites its
     * date, status and default status.
     */
    public void addScoringGroupResult(PxIdentifier source, DateTime dt, Score sg, Score defaultStatus) {
        TermRecord result = getResult(source);
        if (result == null) {
            result = new TermRecord(source);
            addResult(result);
        }
        result.setDate(dt);
        result.setStatus(sg);
        result.setDefaultStatus(defaultStatus);
        result.ignoreValue(getPatientUniqueId());
    }

    @Override
    public String getPatientUniqueId() {
        return source.getPatientUniqueId();
    }

    /**
     * Returns the date text of the primary result.
     */
    public String getResultCode() {
        return getPrimaryResult().getDateText();
    }

    public String getResultName() {
        return getScoringGroupResult().getStartDateText();
    }

    @Override
    public void onResult(PatientInfo u) {
        unit = u;
    }

    public SmartList<String> getLeadConsultantIds() {
        return leadConsultantIds;
    }

    public String getScoreValue() {
        return getScoringGroupResult().getStatusText();
    }

    /**
     * Returns "" when the score is not available; otherwise returns the scoring group's name or
     * its default.
     */
    public String getFormattedDate() {
        if (getScoreResult().isNotAvailable()) {
            return "";
        }
        return ScoringGroup.getNameOrDefault(getScoringGroupResult().getScoringGroup());
    }

    public Score getScoreResult() {
        return getScoringGroupResult().getStatus();
    }

    /**
     * Wraps the score's colour int in a Colour.
     */
    public Colour getPriorityIndicator() {
        int c = getScoreResult().getColour();
        return new Colour(c);
    }

    public String getBedNumber() {
        return bedNumber;
    }

    /**
     * Returns TermRecord.EMPTY when there are no results; otherwise returns the first result under
     * BY_NAME.
     */
    public TermRecord getPrimaryResult() {
        SmartList<TermRecord> results = getResults();
        if (SmartList.isNullOrEmpty(results)) {
            return TermRecord.EMPTY;
        }
        return results.minBy(TermRecord.BY_NAME);
    }

    public TermRecord getResult(PxIdentifier pid) {
        return scoringGroupResults.get(pid);
    }

    /**
     * Looks up a result for each schedulable scoring group uid, skips any that are missing, and
     * picks the first under BY_NAME. A null from minBy becomes TermRecord.EMPTY, which
     * getScoreValue, getScoreResult and getResultName then read.
     */
    public TermRecord getScoringGroupResult() {
        SmartList<TermRecord> results = new SmartList<>();
        for (int i = 0; i < scoringGroupUniqueIds.size(); i++) {
            String sgUid = scoringGroupUniqueIds.get(i);
            PxIdentifier pid = new PxIdentifier(sgUid, "ScoringGroup");
            TermRecord result = getResult(pid);
            results.addNonNull(result);
        }
        TermRecord primaryResult = results.minBy(TermRecord.BY_NAME);
        return primaryResult == null
                ? TermRecord.EMPTY
                : primaryResult;
    }

    public SmartList<TermRecord> getResults() {
        return scoringGroupResults.valueList();
    }

    public PatientInfo getUnit() {
        return unit;
    }

    public String getUnitName() {
        return unit.formatName(false);
    }

    public String getPrimaryDescription() {
        return getPrimaryResult().getDateDisplay();
    }
}
