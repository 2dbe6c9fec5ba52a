/*
 * Holds one scoring group record, whose fields readFields and writeFields read from and write to
 * an XmlTag, and offers static helpers that list or look up groups through RecordService. Entering
 * an observation runs performEntryMethod, which launches the group's template. The template's
 * completion callback runs startEntry, which clears this group's earlier saved results, builds a
 * new perform with items and scores through createDiagnosisEntries, and then either shows
 * mandatory items or processes escalation. processEscalation repeats that build for a child item
 * under an existing scheduled item.
 */
package app.clinical;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class ScoringGroup extends BaseRecord implements Reportable, Summarizable, Labelled {
    private String                name                = "";
    private String                code                = "";
    /**
     * -1 means no entry method is set. 4 is the only value that performEntryMethod launches, and
     * allowsAdHoc and getTemplateUniqueId test for 4 as well.
     */
    private int                   entryMethodId       = -1;
    private String                entryMethodUniqueId = "";
    /**
     * The group counts as deleted when this value holds a date.
     */
    private ContextValue          deletedState        = new ContextValue();
    /**
     * Empty for a top-level group; hasParent and getChildGroups both read it.
     */
    private String                parentUniqueId      = "";
    private DataFileRef           escalationResource  = new DataFileRef();
    /**
     * A bit set that the isFlag methods test with the masks 1, 2 and 4.
     */
    private long                  flags               = 0;
    private long                  minAge              = -1;
    private long                  minAgeUnit          = 0;
    private long                  maxAge              = -1;
    private long                  maxAgeUnit          = 0;

    /**
     * Filled on first use by getEntries; null means the entries have not been fetched yet.
     */
    private SmartList<ScoringGroupItem> entryCache          = null;

    /**
     * True when the current organisation's unique id is among the feature flag's values. escalate
     * uses it to choose between the two escalation screens.
     */
    public static boolean usesOldEscalation() {
        String orgUid = AppState.getOrganisationUniqueId();
        return ClientProperties.containsValue(FeatureFlag.BRIGID_ORGS_USING_OLD_ESCALATION_FUNCTIONALITY, orgUid);
    }

    private SmartList<ScoringGroupItem> fetchEntries() {
        String uid = getUniqueId();
        return RecordService.getInstance().getRowsByUid(70, uid);
    }

    /**
     * The relevant diagnoses are read first, and their read codes are passed to getAddableItems to
     * find escalation items. Earlier saved results of this group are removed before the new
     * perform is built, so only the new perform remains.
     */
    private void startEntry(final String obsUniqueId) {
        Patient clinical = Session.getCurrentPatient();
        SmartList<Diagnosis> diagnoses = clinical.getRelevantEntries();

        // Clear out any previously calculated score data.
        removeDependents(clinical);

        // A new diagnosis under the group's code is made with defaults and becomes the perform's
        // diagnosis. When isScoreFirst is true, it also serves as the progress tracker.
        Diagnosis diagnosis = Diagnosis.createWithDefaults(code, "", clinical);
        ScoringGroupPerform perform = createDiagnosisEntries(diagnoses, clinical, obsUniqueId, diagnosis);
        ExtendedHashSet<String> readCodes = Diagnosis.getReadCodeList(diagnoses);
        SmartList escalations = EscalationUtils.getAddableItems(this, readCodes, perform, null, clinical);
        ScheduledItem roject = new ScheduledItem(perform, obsUniqueId, escalations);
        if (EscalationUtils.isScoreFirst()) {
            roject.setProgressTracker(diagnosis);
        }

        // If there are addable escalation items, the user completes them first on
        // MandatoryItemsScreen; if there are none, escalation is processed at once.
        if (!SmartList.isEmpty(escalations)) {
            ScreenRouter.showScreen(new MandatoryItemsScreen(this, perform, escalations, roject, readCodes));
        } else {
            EscalationUtils.processEscalation(roject, this, clinical, readCodes);
        }
    }

    public static SmartList<ScoringGroup> getScoringGroups() {
        // Lists only top-level groups that are not deleted.
        return getScoringGroupsFiltered(false, false);
    }

    /**
     * Keeps a group when it is top-level or children are wanted, and when it is not deleted or
     * deleted groups are wanted. For example, (false, false) keeps only top-level, undeleted
     * groups, and (true, false) also adds undeleted child groups.
     */
    public static SmartList<ScoringGroup> getScoringGroupsFiltered(boolean includeChildren, boolean includeDeleted) {
        ArrayList groups = RecordService.getInstance().getAllOfType(69);
        SmartList<ScoringGroup> filtered = new SmartList<ScoringGroup>();
        for (int i = 0; i < groups.size(); i++) {
            ScoringGroup group = (ScoringGroup) groups.get(i);
            if ((includeChildren || !group.hasParent()) && (includeDeleted || !group.isMarkedDeleted())) {
                filtered.add(group);
            }
        }
        return filtered;
    }

    /**
     * Built from getScoringGroups, so only top-level, undeleted groups are listed.
     */
    public static PairList<String> getNameByUniqueId() {
        ArrayList scoringGroups = getScoringGroups();
        PairList<String> namesByUniqueIds = new PairList<String>();
        for (int i = 0; i < scoringGroups.size(); i++) {
            ScoringGroup group = (ScoringGroup) scoringGroups.get(i);
            namesByUniqueIds.addItem(group.getUniqueId(), group.getName());
        }
        return namesByUniqueIds;
    }

    public static ScoringGroup findByUniqueId(final String uniqueId) {
        return (ScoringGroup) RecordService.getInstance().findOfType(69, uniqueId);
    }

    /**
     * Returns an empty string for a null or empty id, and a fixed fallback name when no group has
     * that id.
     */
    public static String getNameOrDefault(final String uniqueId) {
        if (StringUtils.isNullOrEmpty(uniqueId)) {
            return "";
        }

        ScoringGroup scoringGroup = findByUniqueId(uniqueId);
        if (scoringGroup == null) {
            return "Unknown Scoring Group";
        }

        return scoringGroup.getName();
    }

    @Override
    public long getMinAge() {
        return minAge;
    }

    /**
     * Removes from the patient's lists every saved perform of this group, along with its
     * diagnosis, its perform items and those items' scores. Only saved entities are indexed, so
     * unsaved entries stay in place.
     */
    public void removeDependents(Patient clinical) {
        SmartList performs = clinical.getScoringGroupPerforms();
        SmartList items = clinical.getPerformItems();
        SmartList scores = clinical.getRiskItems();
        SmartList filteredPerforms = ClinicalEntity.filterSaved(performs);
        SmartList filteredItems = ClinicalEntity.filterSaved(items);
        SmartList filteredScores = ClinicalEntity.filterSaved(scores);
        MultiValueMap performsByGroup = ScoringGroupPerform.indexByScoringGroup(filteredPerforms);
        MultiValueMap itemsByGroup = ScoringGroupPerformItem.groupByScoringGroupPerform(filteredItems);
        MultiValueMap scoresByItem = DiagnosisScore.indexByPerformItemId(filteredScores);
        SmartList diagnoses = clinical.getDiagnoses();
        HashMap<String, Diagnosis> diagnosisByUniqueId = ClinicalEntity.keyByUniqueId(diagnoses);
        String uniqueIdOfToRemove = this.getUniqueId();
        // getListOrEmpty gives an empty list for a group with no saved performs, so the loop is
        // skipped and removeCompletedItems is never called.
        ArrayList groupPerforms = performsByGroup.getListOrEmpty(uniqueIdOfToRemove);
        performs.removeAll(groupPerforms);
        for (int i = 0; i < groupPerforms.size(); i++) {
            ScoringGroupPerform groupPerform = (ScoringGroupPerform) groupPerforms.get(i);
            String performUniqueId = groupPerform.getUniqueId();
            Diagnosis diagnosis = diagnosisByUniqueId.get(groupPerform.getDiagnosisUniqueId());
            diagnoses.remove(diagnosis);
            ArrayList groupItems = itemsByGroup.getListOrEmpty(performUniqueId);
            items.removeAll(groupItems);
            for (int j = 0; j < groupItems.size(); j++) {
                ScoringGroupPerformItem groupItem = (ScoringGroupPerformItem) groupItems.get(j);
                ArrayList groupScores = scoresByItem.getListOrEmpty(groupItem.getUniqueId());
                scores.removeAll(groupScores);
            }

            // Runs once per removed perform, after that perform's items and scores are gone.
            Escalation.removeCompletedItems(clinical);
        }
    }

    /**
     * entryMethodId chooses the path: -1 shows a message, 4 launches the template wizard, and
     * anything else is logged. With reallyStart, a true result starts the entry. Without
     * reallyStart but with a blank code, a true result opens the scheduled action named by
     * obsUniqueId. Otherwise there is no callback. In both callbacks a false result closes the
     * screen.
     */
    public void performEntryMethod(final boolean reallyStart, final String obsUniqueId) {
        if (entryMethodId == -1) {
            String message = "There is no entry method configured for " + name;
            Dialogs.showLegacyText(message);
        } else if (entryMethodId == 4) {
            Template template = Template.findLatest(entryMethodUniqueId, Template.TYPE_TEMPLATE);
            if (template == null) {
                Dialogs.showLegacyLocalizedKeyed("The template for this scoring group has not yet downloaded, try again later.");
                return;
            }

            final boolean codeBlank = isCodeBlank();
            final Consumer<Pair<Screen, Boolean>> finish;
            if (reallyStart) {
                finish = new Consumer<Pair<Screen, Boolean>>() {
                    @Override
                    public void accept(Pair<Screen, Boolean> baseScreenBooleanPair) {
                        Screen screen = baseScreenBooleanPair.getFirst();
                        if (baseScreenBooleanPair.getSecond()) {
                            startEntry(obsUniqueId);
                        } else {
                            screen.finishScreen(true);
                        }
                    }
                };
            } else if (codeBlank) {
                // The action is looked up before the wizard starts, so obsUniqueId must name a
                // ScheduledObsAction among the foreground patient's entries.
                ScheduledObsAction action = (ScheduledObsAction) ClinicalEntity.findByUniqueId(obsUniqueId, Session.getForegroundPatient().getEntries());
                PxIdentifier actionUid = action.getActionToPerform();
                finish = new Consumer<Pair<Screen, Boolean>>() {
                    @Override
                    public void accept(Pair<Screen, Boolean> baseScreenBooleanPair) {
                        Screen screen = baseScreenBooleanPair.getFirst();
                        if (baseScreenBooleanPair.getSecond()) {
                            ObservationUtil.openScheduledAction(action, actionUid);
                        } else {
                            screen.finishScreen(true);
                        }
                    }
                };
            } else {
                finish = null;
            }

            SurveyPage page = new SurveyPage(template);
            page.setOnCompletion(finish);
            // The last argument is true only when the group has a code.
            Wizard.launch(getPatientUniqueId(), page, !codeBlank);
        } else {
            Logger.logWarning("Unexpected entry method: " + entryMethodId);
        }
    }

    @Override
    public String getTemplateUniqueId() {
        // Groups that are not entered by template report an empty id.
        return entryMethodId == 4 ? entryMethodUniqueId : "";
    }

    /**
     * The tag names must stay the same as those in writeFields; a missing parent id reads as an
     * empty string.
     */
    @Override
    public void readFields(XmlTag link) {
        name = link.getString("name");
        code = link.getString("Code");
        entryMethodId = RecordService.getEntityIdForTag(link, "EntryMethodEntityId");
        entryMethodUniqueId = link.getString("EntryMethodEntityUniqueId");
        deletedState.loadDefault(link, "deleted");
        parentUniqueId = link.getStringOrDefault("ParentScoringGroupUniqueId", "");
        escalationResource.read(link, "EscalationResource");
        flags = link.getLong("Flags");
        minAge = link.getLong("MinAge");
        minAgeUnit = link.getLong("MinAgeUnit");
        maxAge = link.getLong("MaxAge");
        maxAgeUnit = link.getLong("MaxAgeUnit");
    }

    /**
     * Valid only when the diagnosis exists and has an event. Each failure is logged with the ids
     * involved, and getDiagnosesInRange then skips that perform.
     */
    public boolean isDiagnosisValid(Diagnosis diagnosis, ScoringGroupPerform perform) {
        String diagnosisUniqueId = perform.getDiagnosisUniqueId();
        if (diagnosis == null) {
            String performUid = perform.getUniqueId();
            String message = "No diagnosis for perform UID " + performUid + " and diagnosis UID " + diagnosisUniqueId + ".";
            Logger.log(message);
            return false;
        } else if (diagnosis.getEvent() == null) {
            String message = "Null event for diagnosis " + diagnosisUniqueId + ". This data will not be included.";
            Logger.logWarning(message);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handles three cases: no resource is set, the cached file exists and is opened, or the file
     * has not been downloaded yet.
     */
    public void showEscalationGuidance() {
        if (escalationResource.isEmpty()) {
            String text = "There is no escalation guidance set up for this scoring group.";
            Dialogs.showLegacyLocalizedKeyed(text);
        } else {
            File file = ResourceCache.getCacheFile(escalationResource);
            if (file.exists()) {
                String subject = "Escalation Guidance";
                AppFacade.openFile(Localizer.translateSimple(subject), file);
            } else {
                String text = "There escalation guidance for this scoring group has not yet downloaded, try again later.";
                Dialogs.showLegacyLocalizedKeyed(text);
            }
        }
    }

    /**
     * Null and empty codes both count as blank.
     */
    @Override
    public boolean isCodeBlank() {
        if (StringUtils.isNullOrEmpty(code)) {
            return true;
        }
        return false;
    }

    /**
     * Writes the same fields under the same tag names that readFields reads; every field is
     * written whatever allData is.
     */
    @Override
    public void writeFields(XmlTag write, boolean allData) {
        write.putString("name", name);
        write.putString("Code", code);
        RecordService.putEntityId(write, "EntryMethodEntityId", entryMethodId);
        write.putString("EntryMethodEntityUniqueId", entryMethodUniqueId);
        deletedState.saveWithPrefix(write, "deleted");
        write.putString("ParentScoringGroupUniqueId", parentUniqueId);
        escalationResource.write(write, "EscalationResource");
        write.putLong("Flags", flags);
        write.putLong("MinAge", minAge);
        write.putLong("MinAgeUnit", minAgeUnit);
        write.putLong("MaxAge", maxAge);
        write.putLong("MaxAgeUnit", maxAgeUnit);
    }

    @Override
    public boolean escalate(ScheduledItem roject, RecordQuery clinical) {
        if (usesOldEscalation()) {
            ScreenRouter.showScreen(new EscalationPage(roject, (Patient)clinical));
        } else {
            ScreenRouter.showScreen(new EscalationScreen2(roject, (Patient)clinical));
        }
        return true;
    }

    @Override
    public boolean isFlagTwoSet() {
        // Each isFlag method tests one bit of flags through hasAnyFlag, using the masks 1, 2 and
        // 4.
        return NumericUtils.hasAnyFlag(flags, 2L);
    }

    @Override
    public boolean isFlagOneSet() {
        return NumericUtils.hasAnyFlag(flags, 1L);
    }

    @Override
    public void showNoOutcomesMessage() {
        String text = "There are no outcomes defined on this Scoring Group that are applicable. The observation will not be saved.";
        Dialogs.showLegacyLocalizedKeyed(text);
    }

    @Override
    public boolean isFlagFourSet() {
        return NumericUtils.hasAnyFlag(flags, 4L);
    }

    /**
     * Deleted means the deleted state carries a date.
     */
    public boolean isMarkedDeleted() {
        return deletedState.hasDate();
    }

    @Override
    public String getStatusText() {
        String name = "Scoring Group";
        return Localizer.translateSimple(name);
    }

    public String getCode() {
        return code;
    }

    @Override
    public long getMaxAgeUnit() {
        return maxAgeUnit;
    }

    @Override
    public long getMinAgeUnit() {
        return minAgeUnit;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSelectable() {
        return ObsMode.isObsEnabled();
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new ScoringGroup();
    }

    /**
     * Makes one perform per call and adds it to the patient's performs. Each distinct
     * getScoredItemId id gets exactly one perform item, made the first time it appears. Every
     * result pair adds its own DiagnosisScore and adds its score to that item. Example: labels A,
     * A, B with scores 2, 3, 1 give item A = 5, item B = 1 and three DiagnosisScores.
     */
    public ScoringGroupPerform createDiagnosisEntries(SmartList<Diagnosis> diagnoses, Patient clinical, String obsUniqueId, Diagnosis diagnosis) {
        // Items are indexed only within this call, so a second call makes new perform items even
        // for ids it has seen before.
        MultiValueMap<String, ScoringGroupPerformItem> indexedItems = new MultiValueMap<String, ScoringGroupPerformItem>();
        String tagName = RecordService.getTagNameById(entryMethodId);
        PxIdentifier entryMethodIdentifier = new PxIdentifier(entryMethodUniqueId, tagName);
        ScoringGroupPerform perform = ScoringGroupPerform.createForPatient(this, diagnosis, clinical, obsUniqueId, entryMethodIdentifier);
        
        // The new perform is reset before it is added to the patient's performs.
        perform.reset();
        clinical.getScoringGroupPerforms().add(perform);
        
        Event event = clinical.getCurrentEventOrCreate();
        // Each result pairs an entry with a keyed entity that supplies the scored item id and the
        // score.
        ArrayList results = EscalationUtils.buildScoreResults(diagnoses, this, clinical);
        SmartList scores = clinical.getRiskItems();
        SmartList items = clinical.getPerformItems();
        
        for (int i = 0; i < results.size(); i++) {
            Pair pair = (Pair) results.get(i);
            ClinicalEntity entry = (ClinicalEntity) pair.getFirst();
            KeyedEntity keyed = (KeyedEntity) pair.getSecond();
            String uniqueId = keyed.getScoredItemId();
            ScoringGroupPerformItem item = indexedItems.get(uniqueId);
            if (item == null) {
                item = ScoringGroupPerformItem.createFor(ScoringGroupItem.findByUid(uniqueId), perform, event);
                indexedItems.put(uniqueId, item);
                items.add(item);
            }
            
            scores.add(DiagnosisScore.createFor(clinical, entry, keyed, item));
            item.setScore(item.getScore() + keyed.getScore());
        }
        
        return perform;
    }

    @Override
    public long getMaxAge() {
        return maxAge;
    }

    /**
     * Keeps this group's performs whose diagnosis is valid and whose event time isBetween start
     * and end; performs with a missing diagnosis or event are left out.
     */
    public SmartList<ScoringGroupPerform> getDiagnosesInRange(ClinicalNode clinical, DateTime start, DateTime end) {
        SmartList<ScoringGroupPerform> ranged = new SmartList<ScoringGroupPerform>();
        ArrayList performs = clinical.getScoringGroupPerformsFor(getUniqueId());
        HashMap<String, Diagnosis> diagnosisByUniqueId = ClinicalEntity.keyByUniqueId(clinical.getDiagnoses());
        int size = performs.size();
        for (int i = 0; i < size; i++) {
            ScoringGroupPerform perform = (ScoringGroupPerform) performs.get(i);
            Diagnosis diagnosis = diagnosisByUniqueId.get(perform.getDiagnosisUniqueId());
            if (isDiagnosisValid(diagnosis, perform)) {
                DateTime diagnosisTime = diagnosis.getDtEvent();
                if (diagnosisTime.isBetween(start, end)) {
                    ranged.add(perform);
                }
            }
        }
        return ranged;
    }

    @Override
    public boolean hasParent() {
        return !StringUtils.isNullOrEmpty(parentUniqueId);
    }

    @Override
    public boolean isNotDeleted() {
        return !isMarkedDeleted();
    }

    @Override
    public boolean hasPendingChanges() {
        // Mirrors isNotDeleted: any undeleted group reports pending changes.
        return !isMarkedDeleted();
    }

    /**
     * Without a code of its own the group cannot record an unscored observation, which is made as a
     * diagnosis under that code.
     */
    public boolean isReadOnly() {
        return isCodeBlank();
    }

    /** Ad-hoc observations are entered through a template, so only groups entered by one allow them. */
    public boolean allowsAdHoc() {
        return entryMethodId == 4;
    }

    /**
     * Scans all undeleted groups, children included, and keeps those whose parent id equals this
     * group's unique id.
     */
    @Override
    public SmartList<ScoringGroup> getChildGroups() {
        SmartList<ScoringGroup> childGroups = new SmartList<ScoringGroup>();
        ArrayList allGroups = getScoringGroupsFiltered(true, false);
        for (int i = 0; i < allGroups.size(); i++) {
            ScoringGroup group = (ScoringGroup)allGroups.get(i);
            if (group.getParentUniqueId().equals(this.getUniqueId())) {
                childGroups.add(group);
            }
        }

        return childGroups;
    }

    public int getEntryMethodId() {
        return entryMethodId;
    }

    public String getEntryMethodUniqueId() {
        return entryMethodUniqueId;
    }

    public DataFileRef getEscalationResource() {
        return escalationResource;
    }

    public String getParentUniqueId() {
        return parentUniqueId;
    }

    public NumberValidator getCodeValue() {
        return NumberValidator.fromString(code);
    }

    /**
     * Uses the session's current patient, not the clinical argument. Like startEntry, it clears
     * earlier saved results and builds a new perform, but wraps it in a flagged child item with an
     * empty escalation list. The child is attached to roject only when processing succeeds, and
     * that outcome is returned.
     */
    @Override
    public boolean processEscalation(ScheduledItem roject, RecordQuery clinical) {
        Patient node = Session.getCurrentPatient();
        // Clear out any previously calculated score data.
        removeDependents(node);

        SmartList<Diagnosis> diagnoses = node.getRelevantEntries();
        String obsUniqueId = roject.getUniqueId();
        Diagnosis diagnosis = Diagnosis.createWithDefaults(code, "", node);
        ScoringGroupPerform perform = createDiagnosisEntries(diagnoses, node, obsUniqueId, diagnosis);

        ScheduledItem childItem = new ScheduledItem(perform, obsUniqueId, new SmartList());
        childItem.setFlagged(true);
        if (EscalationUtils.isScoreFirst()) {
            childItem.setProgressTracker(diagnosis);
        }
        ExtendedHashSet<String> readCodes = Diagnosis.getReadCodeList(diagnoses);
        boolean processed = EscalationUtils.processEscalation(childItem, this, node, readCodes);
        if (processed) {
            roject.addChild(childItem);
        }

        return processed;
    }

    @Override
    public SmartList<ScoringGroupItem> getEntries() {
        // The entries are fetched on the first call, and the same list is returned on every later
        // call.
        if (entryCache == null) {
            entryCache = fetchEntries();
        }

        return entryCache;
    }

    @Override
    public SmartList<ScoringGroupOutcome> getOutcomes() {
        // Unlike getEntries, outcomes are fetched again on every call.
        return RecordService.getInstance().getRowsByUid(79, getUniqueId());
    }

    @Override
    public int getVisibleCount() {
        return 4;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isSynchronised() {
        return false;
    }

    @Override
    public int getValue() {
        return 448;
    }

    @Override
    public String getTagName() {
        return "ScoringGroup";
    }

    @Override
    public int getRevision() {
        return 69;
    }
}
