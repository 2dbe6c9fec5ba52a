/*
 * Models a patient escalation record, saved as XML attributes through readFields and writeFields.
 * It links to its task by matching the task's escalation id against the record's unique id. Static
 * helpers scan every type-75 record, pair each with its single task, group the results by patient
 * uid and sort each group by created date. Score display fields start at defaults and are filled
 * from the ScoringGroupPerform named by causeUid or, when there is no cause entity, from the
 * linked task. getTask caches its lookup in cachedTask, which updateTask clears before opening the
 * task screen.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.ArrayList;

public final class Escalation extends BaseRecord implements PatientIdentifiable, Summarizable, PatientInfoReceiver, ResultHandler {

    /**
     * Orders escalations by the date held in createdContext; finishCollection uses it to sort each
     * patient's list in place.
     */
    public static final SortKeyComparator<Escalation> CREATED_DATE_COMPARATOR = new SortKeyComparator<Escalation>() {
        @Override
        public DateTime primaryKey(Escalation escalation) {
            return escalation.getCreatedDateTime();
        }
    };

    private String patientUniqueId = "";

    /**
     * Defaults to a context stamped with the current time. create() replaces it with the current
     * user's context, and readFields replaces it with a new instance loaded from the
     * CreatedContextUid and Created attributes.
     */
    private ContextValue createdContext = ContextValue.ofNow();

    private String actionTakenChoiceUid = "";

    /**
     * Whether this context has a date decides isActionTaken, filterActionable and
     * hasPendingChanges.
     */
    private ContextValue actionTakenStaff = ContextValue.ofNow();

    private String causeUid = "";

    private String causeEntity = "";

    private ContextValue actionTakenRecordedBy = ContextValue.ofNow();
    /**
     * Holds a choice uid, not text: createEscalationTask resolves it to the choice's name, and
     * handleResult registers it as an ignored key.
     */
    private String noActionTakenReason = "";
    /**
     * A date on this context means the escalation is marked deleted, which filterActionable and
     * hasPendingChanges both check.
     */
    private ContextValue deletedStaff = ContextValue.ofNow();
    private String stepUid = "";
    private String entityForUid = "";
    private String entityForEntity = "";

    /**
     * Display-only score state that writeFields never saves. The name stays "Unknown", the score
     * not testable and the colour the default until applyScoringGroupPerform or
     * applyScoringGroupFromTask succeeds.
     */
    private String scoringGroupName = "Unknown";
    private Score scoringResult = Score.notTestable;
    private Colour scoreDisplay = new Colour(ManagedItem.DEFAULT_VALUE);

    /**
     * Only applyScoringGroupFromTask sets this true. It makes getScoringGroupLabel show the group
     * name instead of "Manual escalation" for a task-scored escalation that has no cause entity.
     */
    private boolean scoreFromTask = false;

    /**
     * Filled by getTask and cleared only by updateTask. A null lookup leaves it null, so getTask
     * repeats the search on every call until a task is found.
     */
    private ClinicalTask cachedTask = null;

    @Override
    public int getValue() {
        return 453;
    }

    @Override
    public int getRevision() {
        return 75;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public String getStatusText() {
        return Localizer.translateSimple("Escalation");
    }

    /**
     * Groups every type-317 task by its escalation id, so collectEscalations can fetch one
     * escalation's tasks with a single map lookup on that escalation's unique id.
     */
    public static MultiValueMap<String, SmartList<ClinicalTask>> buildTaskMap() {
        SmartList<ClinicalTask> tasks = ClinicalTask.getTasksOfType(317L);
        return MultiValueMap.groupBy(tasks, new KeyExtractor<String, ClinicalTask>() {
            public String keyOf(ClinicalTask clinicalTask) {
                return clinicalTask.getEscalationId();
            }
        });
    }

    /**
     * Maps each patient uid to that patient's escalations whose single task passes
     * matchesFilter(teamRole), each list sorted by created date. Patients with no match get no
     * key.
     */
    public static MultiValueMap<String, SmartList<Escalation>> getEscalationsByRole(String teamRole) {
        MultiValueMap<String, SmartList<Escalation>> list = new MultiValueMap<String, SmartList<Escalation>>();
        collectEscalations(teamRole, list);
        return list;
    }

    /**
     * If the current staff role id is listed under ObsRolesRequireCountersigning, the answer is
     * true. Otherwise it is true only when byTeam.containsAny finds one of the teams returned by
     * Team.getTeamsOfType for the role's unique id.
     */
    public static boolean isCountersigningRequired() {
        SmartList<String> byRole = AppState.getStringList("ObsRolesRequireCountersigning");
        StaffRole thisStaffRole = AppState.getCurrentStaffMember();
        if (byRole.contains(thisStaffRole.getStaffRoleId())) return true;

        SmartList<String> byTeam = AppState.getStringList("ObsTeamsRequireCountersigning");
        SmartList<String> currentTeams = Team.getTeamsOfType(thisStaffRole.getUniqueId());
        if (!byTeam.containsAny(currentTeams)) return false;

        return true;
    }

    /**
     * Starts from the staff roles whose unique ids are listed under ObsRolesCanCountersign.
     * retainAll then keeps only those also present in Team.getCountersignTeams(), so a role must
     * pass both lists.
     */
    public static SmartList<StaffRole> getCountersigningRoles() {
        SmartList<String> byRole = AppState.getStringList("ObsRolesCanCountersign");
        SmartList<StaffRole> staffRoles = StaffRole.filterByUniqueIds(byRole);
        staffRoles.retainAll(Team.getCountersignTeams());
        return staffRoles;
    }

    @AutoreleasePool
    private static void collectEscalations(String teamRole, MultiValueMap<String, SmartList<Escalation>> results) {
        ArrayList list = DatabaseService.getInstance().getRecordsOfType(75);
        MultiValueMap<String, SmartList<ClinicalTask>> taskMap = buildTaskMap();
        for (int i = 0; i < list.size(); ++i)  {
            Escalation escalation = (Escalation) list.get(i);
            SmartList<ClinicalTask> singleton = taskMap.get(escalation.getUniqueId());
            ClinicalTask task = escalation.selectSingleTask(singleton);
            // selectSingleTask has already logged the missing task, so the escalation is simply
            // left out of the results.
            if (task == null) {
                continue;
            }
            addIfMatching(results, escalation, task, teamRole);
        }

        finishCollection(results);
    }

    /**
     * The continuation pops the current screen once the outcome flow reports a result.
     * recordOutcome passes it on, through OutcomeRecordRunnable, only when no patient is
     * displayed.
     */
    private void endEscalation() {
        Consumer<Boolean> continuation = new Consumer<Boolean>() {
            @Override
            public void accept(Boolean result) {
                ScreenRouter.popScreen();
            }
        };

        recordOutcome(continuation);
    }

    /**
     * Removes every item that ClinicalEntity.filterSaved selects from the lists returned by
     * getEscalations and getTasks2, taking each from its own list.
     */
    public static void removeCompletedItems(Patient p) {
        SmartList escalations = p.getEscalations();
        escalations.removeAll(ClinicalEntity.filterSaved(escalations));
        SmartList tasks = p.getTasks2();
        tasks.removeAll(ClinicalEntity.filterSaved(tasks));
    }

    /**
     * Sorts each patient's list in place by created date. The keys are read into a list once, so
     * the loop bound is fixed.
     */
    private static void finishCollection(MultiValueMap<String, SmartList<Escalation>> results) {
        ArrayList<String> keys = results.keyList();
        for (int i = 0, imax = keys.size(); i < imax; ++i) {
            SmartList<Escalation> values = results.get(keys.get(i));
            values.sortBy(CREATED_DATE_COMPARATOR);
        }
    }

    /**
     * Adds under the escalation's patient uid, so several matching escalations for one patient
     * collect in one list.
     */
    private static void addIfMatching(MultiValueMap<String, SmartList<Escalation>> results, Escalation escalation, ClinicalTask task, String teamRole) {
        if (task.matchesFilter(teamRole)) {
            String patientUid = escalation.getPatientUniqueId();
            results.addValue(patientUid, escalation);
        }
    }

    /**
     * Looks up the perform whose unique id equals causeUid, and with no perform nothing changes.
     * With a perform but no reportable, scoreFromTask and scoringResult are already updated while
     * the name and colour keep their earlier values. Only a full match sets the group name, and
     * the colour from the result's getColour.
     */
    private void applyScoringGroupPerform(MultiValueMap<String, ScoringGroupPerform> performMap) {
        ScoringGroupPerform perform = performMap.get(causeUid);
        if (perform == null) {
            AppLogger.logInfo("Couldn't find scoringGroupPerform [" + causeUid + "] for escalation [" + getUniqueId() + "].");
            return;
        }
        scoreFromTask = false;
        scoringResult = perform.getResult();
        Reportable scoringGroup = perform.getReportable();
        if (scoringGroup == null) {
            AppLogger.logInfo("Couldn't find scoringGroup [" + perform.getScoringGroupUniqueId() + "] for scoringGroupPerform [" + causeUid + "].");
            return;
        }
        scoringGroupName = scoringGroup.getName();
        int colour = scoringResult.getColour();
        scoreDisplay = new Colour(colour);
    }

    /**
     * Only escalations with a non-empty cause entity take part, looked up against the performs
     * keyed by unique id. With none, it returns before building the map.
     */
    public static void applyScoringGroupPerforms(SmartList<Escalation> escalations, SmartList<ScoringGroupPerform> performs) {
        SmartList<Escalation> scored = filterWithCause(escalations);
        if (scored.isEmpty()) return;

        MultiValueMap<String, ScoringGroupPerform> scoreMap = ClinicalEntity.keyByUniqueId(performs);
        for (int i = 0, imax = scored.size(); i < imax; ++i) {
            Escalation escalation = scored.get(i);
            escalation.applyScoringGroupPerform(scoreMap);
        }
    }

    /**
     * applyScoringGroupFromTask returns at once for escalations that have a cause entity, so this
     * method and applyScoringGroupPerforms act on separate escalations.
     */
    public static void applyTaskScoringGroups(SmartList<Escalation> escalations) {
        for (int i = 0; i < escalations.size(); ++i) {
            Escalation escalation = escalations.get(i);
            escalation.applyScoringGroupFromTask();
        }
    }

    /**
     * Builds a type-317 task linked back through the ExtraDetails attribute TaskLinkedEscaltion,
     * which holds the escalation's unique id. The first update is marked completed, with updatedBy
     * "Completed", only when action is exactly "Action not required" or "Action already
     * completed"; otherwise updatedBy is null. A non-empty linkDescription becomes the cause text
     * and leaves the output empty. Otherwise describeCause supplies the cause text, and the output
     * is scheduledItem's text when one is given. Example: a null cause, no link description and
     * action "Action not required" give the manual-escalation message and a completed update.
     */
    public static ClinicalTask createEscalationTask(Escalation escalation, String action, String title, String callerName, String callerPhone, ClinicalEntity cause, ScheduledItem scheduledItem, String linkDescription) {
        ClinicalTask task = ClinicalTask.createTask(317);
        boolean completed = action.equals("Action not required") || action.equals("Action already completed");
        String updatedBy = completed ? "Completed" : null;
        XmlTag xml = new XmlTag("ExtraDetails");
        xml.setAttribute("TaskLinkedEscaltion", escalation.getUniqueId());
        task.setExtraDetails(xml);

        String causeTypeName = "";
        String output = "";
        if (!StringUtils.isNullOrEmpty(linkDescription)) {
            causeTypeName = linkDescription;
        } else {
            causeTypeName = describeCause(cause);
            if (scheduledItem != null) {
                output = scheduledItem.getText();
            }
        }
        String noActionTakenReasonUid = escalation.getNoActionTakenReason();
        // An empty reason uid gives an empty reason; otherwise the uid is resolved to the choice's
        // display name.
        String noActionTakenReason = StringUtils.isEmpty(noActionTakenReasonUid) ? "" : PrunitChoice.getChoiceByUniqueId(noActionTakenReasonUid).getName();
        RecordSink messages = EscalationUtils.buildEscalationMessages(title, RecordFactory.createRecord(causeTypeName), "", action, noActionTakenReason, output);
        // The update text is the label of the RecordSink built from the title, cause text, action,
        // reason and output. The caller's name and phone pass through unchanged.
        task.addUpdate("", messages.getLabel(), completed, false, updatedBy, false, callerName, callerPhone, DateTime.nullDate(), true, false, null);
        task.setPatientUniqueId(escalation.getPatientUniqueId());
        return task;
    }

    /**
     * Creates an escalation marked new and stamped with the current user's context; the cause,
     * step and other string fields keep their empty defaults until set.
     */
    public static Escalation create(String patientUniqueId, String actionTakenChoiceUid) {
        Escalation escalation = new Escalation();
        escalation.markNew();
        escalation.setPatientUniqueId(patientUniqueId);
        escalation.setActionTakenChoiceUid(actionTakenChoiceUid);
        escalation.setCreatedContext(ContextValue.ofCurrentUser());
        return escalation;
    }

    /**
     * Keeps, in their original order, only the escalations whose cause entity is neither null nor
     * empty; the input list is only read.
     */
    public static SmartList<Escalation> filterWithCause(SmartList<Escalation> list) {
        SmartList<Escalation> results = new SmartList<Escalation>();
        for(int i = 0, imax = list.size(); i < imax; ++i) {
            Escalation escalation = list.get(i);
            if (StringUtils.isNullOrEmpty(escalation.getCauseEntity())) {
                continue;
            }
            results.add(escalation);
        }
        return results;
    }

    /**
     * Drops escalations that have an action taken or are marked deleted, so the result is exactly
     * those for which hasPendingChanges returns true.
     */
    public static SmartList<Escalation> filterActionable(SmartList<Escalation> list) {
        SmartList<Escalation> results = new SmartList<Escalation>();
        for(int i = 0; i < list.size(); ++i) {
            Escalation escalation = list.get(i);
            if (escalation.isActionTaken() || escalation.isMarkedDeleted()) {
                continue;
            }
            results.add(escalation);
        }
        return results;
    }

    /**
     * With no tasks it logs and returns null. With more than one it logs and dumps the list, then
     * still returns whatever list.getSingle() yields.
     */
    public ClinicalTask selectSingleTask(SmartList<ClinicalTask> list) {
        int size = SmartList.sizeOf(list);
        if (size == 0) {
            AppLogger.logInfo("Couldn't find any escalation tasks for escalation " + getUniqueId());
            return null;
        }
        if (size > 1) {
            AppLogger.logInfo("Found more than one escalation task for escalation " + getUniqueId());
            SmartList.dumpVector(list);
        }
        return list.getSingle();
    }

    /**
     * Keeps the tasks whose escalation id equals this escalation's unique id; a null id is skipped
     * before the equals call.
     */
    private SmartList<ClinicalTask> filterTasksForEscalation(SmartList<ClinicalTask> tasks) {
        SmartList<ClinicalTask> results = new SmartList<ClinicalTask>();
        for (int i = 0, imax = tasks.size(); i < imax; ++i) {
            ClinicalTask task = tasks.get(i);
            String escalationId = task.getEscalationId();
            if (escalationId == null) continue;
            if (escalationId.equals(getUniqueId())) results.add(task);
        }
        return results;
    }

    /**
     * Runs ObservationUtil.finishEditing(result) through BackgroundTasks and hands the same result
     * to continuation; result is final so the anonymous Provider can capture it.
     */
    static void finishPatient(final boolean result, Consumer<Boolean> continuation) {
        Provider<Boolean> provider = new Provider<Boolean>() {
            @Override
            public Boolean get() {
                ObservationUtil.finishEditing(result);
                return result;
            }
        };

        String description = "Finish patient from escalation";
        BackgroundTasks.execute(provider, continuation, description);
    }

    /**
     * Scans every type-75 record and keeps those whose patient uid equals the argument exactly; no
     * match gives an empty list.
     */
    public static SmartList<Escalation> getEscalationsForPatient(String patientUniqueId) {
        ArrayList list = DatabaseService.getInstance().getRecordsOfType(75);
        SmartList<Escalation> results = new SmartList<Escalation>();
        for (int i = 0; i < list.size(); ++i) {
            Escalation escalation = (Escalation) list.get(i);
            String entityPatientUid = escalation.getPatientUniqueId();
            if (!entityPatientUid.equals(patientUniqueId)) continue;
            results.add(escalation);
        }
        return results;
    }

    /**
     * A null cause means a manual escalation. A ScoringGroupPerform gives two localized lines: for
     * example, group "Adult obs" and message "5" give "Scheduled Obs Performed: Adult obs" and
     * then "Score: 5". A missing group shows as "Unknown". Any other type logs a warning and
     * returns "Unknown".
     */
    private static String describeCause(ClinicalEntity item) {
        if(item == null) return EscalationUtils.manualEscalationMessage();
        if(item instanceof ScoringGroupPerform) {
            ScoringGroupPerform perform = (ScoringGroupPerform)item;
            String scoreText = perform.getMessage();
            Reportable scoringGroup = perform.getReportable();
            String groupName = scoringGroup != null ? scoringGroup.getName() : "Unknown";
            return Localizer.formatObject("Scheduled Obs Performed: {0}", groupName) +
                   Localizer.formatObject("\nScore: {0}", scoreText);
        }

        Logger.logWarning("Unknown cause entity. This needs filling in.");
        return "Unknown";
    }

    public String getCauseUid() {
        return causeUid;
    }

    public ContextValue getCreatedContext() {
        return createdContext;
    }

    public DateTime getCreatedDateTime() {
        return createdContext.getDate();
    }

    /**
     * Each ContextValue is replaced by a new instance before loading, so a value passed in through
     * a setter is not overwritten. Attribute names must stay paired with writeFields, and the
     * optional attributes fall back to empty strings.
     */
    @Override
    public void readFields(XmlTag xml) {
        patientUniqueId = xml.getAttributeValue("PatientUniqueId");

        createdContext = new ContextValue();
        createdContext.loadFields(xml, "CreatedContextUid", "Created");
        actionTakenChoiceUid = xml.getAttributeValue("ActionTakenChoiceUid");

        actionTakenStaff = new ContextValue();
        actionTakenStaff.loadFields(xml, "staffId", "DtActionTaken");

        causeUid = xml.getAttributeValue("CauseUid");
        causeEntity = xml.getAttribute("CauseEntity", "");

        actionTakenRecordedBy = new ContextValue();
        actionTakenRecordedBy.loadFields(xml, "ActionTakenRecordedByContextUid", "ActionTakenRecordedByContextDtValue");
        noActionTakenReason = xml.getAttribute("EscalationReasonNoActionTaken", "");

        deletedStaff = new ContextValue();
        deletedStaff.loadFields(xml, "DeletedStaffUniqueId", "DeletedTime");

        stepUid = xml.getAttribute("EscalationStepUid", "");
        entityForUid = xml.getAttribute("EscalationEntityForUid", "");
        entityForEntity = xml.getAttribute("EscalationEntityForEntity", "");
    }

    public String getCreatedDateDisplay() {
        DateTime dt = getCreatedDateTime();
        return dt.toDisplayString();
    }

    public String getNoActionTakenReason() {
        return noActionTakenReason;
    }

    public Colour getScore() {
        return scoreDisplay;
    }

    public String getScoreDisplayValue() {
        if (scoringResult.isNotAvailable()) return "-";
        return scoringResult.getDisplayText();
    }

    /**
     * Task-scored escalations always show the group name. Otherwise an empty cause entity gives
     * "Manual escalation", and an escalation with a cause shows scoringGroupName. That name stays
     * "Unknown" until a matching perform with a reportable is applied.
     */
    public String getScoringGroupLabel() {
        if (scoreFromTask) {
            return scoringGroupName;
        }
        if (causeEntity.isEmpty()) {
            return Localizer.translateSimple("Manual escalation");
        }
        return scoringGroupName;
    }

    /**
     * Mirrors readFields attribute by attribute. EscalationStepUid goes through
     * setAttributeIfChanged with "" as the comparison value, while every other field is set
     * unconditionally. Score display state is not written.
     */
    @Override
    public void writeFields(XmlTag xml, boolean full) {
        xml.setAttribute("PatientUniqueId", patientUniqueId);

        createdContext.saveFields(xml, "CreatedContextUid", "Created");
        xml.setAttribute("ActionTakenChoiceUid", actionTakenChoiceUid);

        actionTakenStaff.saveFields(xml, "staffId", "DtActionTaken");
        xml.setAttribute("CauseUid", causeUid);
        xml.setAttribute("CauseEntity", causeEntity);

        actionTakenRecordedBy.saveFields(xml, "ActionTakenRecordedByContextUid", "ActionTakenRecordedByContextDtValue");
        xml.setAttribute("EscalationReasonNoActionTaken", noActionTakenReason);
        deletedStaff.saveFields(xml, "DeletedStaffUniqueId", "DeletedTime");
        xml.setAttributeIfChanged("EscalationStepUid", stepUid, "");
        xml.setAttribute("EscalationEntityForUid", entityForUid);
        xml.setAttribute("EscalationEntityForEntity", entityForEntity);
    }

    /**
     * Filters all type-317 tasks to this patient, then to this escalation's id, and caches a
     * non-null result; selectSingleTask handles the zero and many cases.
     */
    public ClinicalTask getTask() {
        if (cachedTask != null) return cachedTask;

        SmartList<ClinicalTask> tasks = ClinicalTask.getTasksOfType(317L);
        tasks = ClinicalTask.filterByPatient(tasks, getPatientUniqueId());
        tasks = filterTasksForEscalation(tasks);
        cachedTask = selectSingleTask(tasks);
        return cachedTask;
    }

    /**
     * Returns the created-by name of the task's current update. With no task or no update it
     * returns "", logging only when a task exists without updates.
     */
    public String getTaskUpdateText() {
        ClinicalTask task = getTask();
        TaskUpdate currentUpdate = task != null ? task.getCurrentUpdate() : null;
        if (currentUpdate != null) {
            return currentUpdate.getCreatedByName(task);
        } else if(task != null) {
            Logger.logWarning("No updates for task ID [" + task.getUniqueId() + "]");
        }
        return "";
    }

    /**
     * Action taken means actionTakenStaff has a date. isMarkedDeleted follows the same rule for
     * deletedStaff.
     */
    public boolean isActionTaken() {
        return actionTakenStaff.hasDate();
    }

    /**
     * The permission check comes first, and a refused user sees a dialog and nothing else runs.
     * With no displayed patient, the patient is fetched by uid, then OutcomeRecordRunnable opens
     * the outcome screen with callbacks that finish editing and call continuation. With a patient
     * displayed, the screen opens directly and reloads the patient on success; there is no failure
     * callback and continuation is not used.
     */
    public void recordOutcome(Consumer<Boolean> continuation) {
        boolean canEscalate = ObservationUtil.canEscalate(this);
        if(!canEscalate) {
            Dialogs.showLegacyLocalizedKeyed("You are not permitted to record outcomes for escalations. A system administrator can allow you to do this using the eObs page in Organisation Preferences on SystmOne.");
            return;
        }

        Patient displayedPatient = Session.getDisplayedPatient();
        if (displayedPatient == null) {
            OutcomeRecordRunnable runnable = new OutcomeRecordRunnable(this, continuation);
            Session.retrieveThenRun(patientUniqueId, runnable);
        } else {
            Runnable onSuccess = new Runnable() {
                @Override
                public void run() {
                    ObservationUtil.reloadPatient(true);
                }
            };
            AppFacade.openEscalationOutcome(this, onSuccess, null);
        }
    }

    /**
     * Action names must match the strings posted by addActions exactly; anything else only logs a
     * warning.
     */
    public void performAction(String actionName) {
        if (actionName.equals("Update Task")) {
            updateTask();
        } else if (actionName.equals("End")) {
            endEscalation();
        } else if (actionName.equals("Subscribe to Updates")) {
            ClinicalTask task = getTask();
            TaskNotificationSubscription.saveNew(task);
        } else if (actionName.equals("Unsubscribe from Updates")) {
            ClinicalTask task = getTask();
            TaskNotificationSubscription.deleteCurrent(task);
        } else {
            Logger.logWarning("Unexpected action: " + actionName);
        }
    }

    public void setActionTakenStaff(ContextValue actionTakenStaff) {
        this.actionTakenStaff = actionTakenStaff;
    }

    public void setActionTakenChoiceUid(String actionTakenChoiceUid) {
        this.actionTakenChoiceUid = actionTakenChoiceUid;
    }

    public void setActionTakenRecordedBy(ContextValue actionTakenRecordedBy) {
        this.actionTakenRecordedBy = actionTakenRecordedBy;
    }

    /**
     * Stores the cause's unique id and tag name. Null clears both, so getScoringGroupLabel shows
     * "Manual escalation" and filterWithCause leaves the escalation out.
     */
    public void setCause(ClinicalEntity clinicalItem) {
        if (clinicalItem != null) {
            causeUid = clinicalItem.getUniqueId();
            causeEntity = clinicalItem.getTagName();
        } else {
            causeUid = "";
            causeEntity = "";
        }
    }

    public void setCreatedContext(ContextValue createdContext) {
        this.createdContext = createdContext;
    }

    public void setStepUid(String stepUid) {
        this.stepUid = stepUid;
    }

    public void setPatientUniqueId(String patientUniqueId) {
        this.patientUniqueId = patientUniqueId;
    }

    public boolean isMarkedDeleted() {
        return deletedStaff.hasDate();
    }

    public void setNoActionTakenReason(String reasonUid) {
        noActionTakenReason = reasonUid;
    }

    @Override
    public boolean isSelectable() {
        return ObsMode.isObsEnabled();
    }

    /**
     * Always offers "Update Task", and "End" only when a task exists. Subscribe or unsubscribe
     * appears only with the UseTaskNotificationEntity flag and a task, chosen by whether a current
     * subscription exists. Repeated getTask calls reuse cachedTask once a task is found.
     */
    public void addActions(PropertyNotifier list) {
        list.post("Update Task");
        if(getTask() != null) {
            list.post("End");
        }
        if (AppState.hasFlag("UseTaskNotificationEntity") && getTask() != null) {
            TaskNotificationSubscription subscription = TaskNotificationSubscription.findCurrent(getTask());
            if (subscription == null) {
                list.post("Subscribe to Updates");
            } else {
                list.post("Unsubscribe from Updates");
            }
        }
    }

    /**
     * Refuses escalations that are unsaved or have no task. cachedTask is cleared before the task
     * screen opens, so the next getTask searches again.
     */
    public void updateTask() {
        if (getInsertMode()) {
            Dialogs.showLegacyLocalizedKeyed("You are unabled to update the task associated with this escalation as it hasn't been saved yet.");
            return;
        }
        ClinicalTask task = getTask();
        if (task == null) {
            Dialogs.showLegacyTextOnly("There is no task associated with this escalation. It may not have been saved yet.");
            return;
        }
        cachedTask = null;
        EscalationScreen5.openEscalation(task);
    }

    /**
     * Applies only to escalations without a cause entity, and only when the task has a scoring
     * result. scoreFromTask and the result are set before the group lookup, so a missing group
     * updates the score text but keeps the previous name and colour.
     */
    public void applyScoringGroupFromTask() {
        String causeEntity = getCauseEntity();
        if (!StringUtils.isNullOrEmpty(causeEntity)) {
            return;
        }
        ClinicalTask task = getTask();
        if (task == null) {
            return;
        }
        Score result = task.getScoringGroupResult();
        if (result == null) return;
        scoreFromTask = true;
        scoringResult = result;

        String groupUniqueId = task.getLinkedScoringGroup();
        ScoringGroup scoringGroup = ScoringGroup.findByUniqueId(groupUniqueId);
        if (scoringGroup == null) {
            AppLogger.logInfo("Couldn't find scoringGroup [" + groupUniqueId + "] for task [" + task.getUniqueId() + "].");
            return;
        }
        scoringGroupName = scoringGroup.getName();
        int colour = result.getColour();
        scoreDisplay = new Colour(colour);
    }

    /**
     * Pending while neither an action-taken date nor a deletion date is set.
     */
    @Override
    public boolean hasPendingChanges() {
        return !actionTakenStaff.hasDate() && !deletedStaff.hasDate();
    }

    /**
     * Registers both choice uids, the action-taken choice and the no-action reason, as ignored
     * keys on the scanner.
     */
    @Override
    public void handleResult(EntityReferenceScanner scanner) {
        scanner.addIgnoredKey(actionTakenChoiceUid);
        scanner.addIgnoredKey(noActionTakenReason);
    }

    /**
     * True only when every step status for the task equals 2; an empty status list gives true.
     */
    public boolean allTasksCompleted() {
        ArrayList<EscalationStepStatus> statuses = EscalationStepStatus.findForTask(getTask());
        for (int i = 0; i < statuses.size(); ++i) {
            EscalationStepStatus status = statuses.get(i);
            if (status.getStepStatus() != 2) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getTagName() {
        return "Escalation";
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new Escalation();
    }

    @Override
    public String getPatientUniqueId() {
        return patientUniqueId;
    }

    @Override
    public void onResult(PatientInfo patientInfo) {
        return;
    }

    public String getCauseEntity() {
        return causeEntity;
    }

    @Override
    public boolean isSynchronised() {
        return false;
    }

    @Override
    public int getVisibleCount() {
        return 3;
    }
}
