/*
 * Holds one observation action scheduled for a patient: the action to perform (a scoring group,
 * fluid balance entry or template identifier), its due date, a frequency, and who created,
 * completed or deleted it. createScheduled builds on createForPatientAction, which builds on
 * createNew, so every new action carries the current user and organisation. readFields and
 * writeFields map the fields to and from XML attributes of the same names. An action stays
 * outstanding, and reports pending changes, until a completed or deleted date is set.
 */
package app.clinical;

import java.util.Comparator;

public class ScheduledObsAction extends BaseRecord implements PatientIdentifiable, Summarizable, HasTableId {

    /**
     * Orders actions by the date in their completed context value, using DateTime.compareTo. It
     * reads staffCompleted on both sides, so each action compared needs a non-null completed
     * context.
     */
    public static final Comparator<ScheduledObsAction> BY_COMPLETED_DATE = new Comparator<ScheduledObsAction>() {
        @Override
        public int compare(ScheduledObsAction a, ScheduledObsAction b) {
            return a.getStaffCompleted().getDate().compareTo(b.getStaffCompleted().getDate());
        }
    };

    private String patientUniqueId = "";
    /**
     * Null until set by createForPatientAction or readFields. writeFields, getActionDescription
     * and getScoringGroupUid dereference it, so a record needs an action before any of them runs.
     */
    private PxIdentifier actionToPerform = null;
    private DateTime dueDate = DateTime.empty();
    /**
     * Defaults to the current time on plain construction; createNew replaces it with the current
     * user's context, and readFields loads stored values into it.
     */
    private ContextValue staffCreated = ContextValue.ofNow();
    /**
     * Completed and deleted start as empty context values, so a fresh action is outstanding until
     * one of them gets a date.
     */
    private ContextValue staffCompleted = new ContextValue();
    private ContextValue staffDeleted = new ContextValue();
    private String organisationUid = "";
    /**
     * -1 when no frequency is known: it is the field default, the readFields fallback for an
     * absent Frequency attribute, and what getTableId returns.
     */
    private long frequency = -1L;

    /**
     * Looks up the scheduled action for the given term and opens it so its due date can be amended.
     */
    public static void amendDueDate(TermRecord term, Patient patient) {
        // Null when no scheduled action matches the term; that branch logs the term's text,
        // comment and scoring group and shows a message instead of the dialog.
        ScheduledObsAction action = ObservationUtil.findScheduledAction(patient, term);
        if (action != null) {
            // The third argument comes from getTableId, which returns this action's frequency.
            AppFacade.showDialog(action.getActionToPerform(), action.getDueDate(), action.getTableId(), "", action.getActionDescription(), null, action);
        } else {
            String uniqueId = term.getText();
            String scoringGroupUid = term.getScoringGroup();
            Logger.logWarning("Unable to find action to amend due date. ScheduledAction UID from wrapper: [" + uniqueId + "], action: [" + term.getComment() + "], ScoringGroup UID: " + scoringGroupUid);
            Dialogs.showLegacyLocalizedKeyed("Unable to amend this action. Please re-retrieve the patient and try again.");
        }
    }

    /**
     * Starts from the field defaults, then sets the created context to the current user and takes
     * the organisation from application state. Patient and action stay empty or null until a
     * caller sets them, as createForPatientAction does.
     */
    public static ScheduledObsAction createNew() {
        ScheduledObsAction instance = new ScheduledObsAction();
        instance.markNew();
        instance.setStaffCreated(ContextValue.ofCurrentUser());
        instance.organisationUid = AppState.getOrganisationUniqueId();
        return instance;
    }

    /**
     * Creates a new scheduled action for the given patient and action to perform.
     */
    public static ScheduledObsAction createForPatientAction(String patientUniqueId, PxIdentifier actionToPerform) {
        ScheduledObsAction newScheduledAction = createNew();
        newScheduledAction.setPatientUniqueId(patientUniqueId);
        newScheduledAction.setActionToPerform(actionToPerform);
        return newScheduledAction;
    }

    /**
     * The result already carries creator, organisation, patient and action before the due date and
     * frequency are applied.
     */
    public static ScheduledObsAction createScheduled(String patientUid, PxIdentifier actionPerform, DateTime dueDate, long frequency) {
        ScheduledObsAction action = ScheduledObsAction.createForPatientAction(patientUid, actionPerform);
        action.setDueDate(dueDate);
        action.setFrequency(frequency);
        return action;
    }

    /**
     * Checks the tag name in a fixed order. A scoring group gives its name or ScoringGroup's
     * default, fluid balance gives a translated fixed label, and a template gives the latest
     * template's name or a translated unknown label. Any other tag is logged and yields an empty
     * string. The identifier must be non-null because its unique id is read first.
     */
    public static String describeAction(PxIdentifier actionIdentifier) {
        String uniqueId = actionIdentifier.getUniqueId();

        if (actionIdentifier.matchesTagName("ScoringGroup")) {
            return ScoringGroup.getNameOrDefault(uniqueId);
        }
        if (actionIdentifier.matchesTagName("FluidBalanceEntry")) {
            return Localizer.translateSimple("Fluid Balance");
        }
        if (actionIdentifier.matchesTagName("Template")) {
            Template template = Template.findLatest(uniqueId, Template.TYPE_TEMPLATE);
            if (template == null) {
                return Localizer.translateSimple("Unknown template");
            }
            return template.getName();
        }
        Logger.logWarning("Unexpected tag for action to perform: " + actionIdentifier.getTagName());
        return "";
    }

    public static SmartList<ScheduledObsAction> loadByPatientUid(String patientUid) {
        // Queries the database service with key 73 and the patient UID; getSearchFields exposes
        // the patient UID as the record's only search field.
        return DatabaseService.getInstance().queryList(73, patientUid);
    }

    public void setStaffCreated(ContextValue staffCreated) {
        this.staffCreated = staffCreated;
    }

    public void setStaffDeleted(ContextValue staffDeleted) {
        this.staffDeleted = staffDeleted;
    }

    public void setDueDate(DateTime dueDate) {
        this.dueDate = dueDate;
    }

    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }

    @Override
    public void readFields(XmlTag thisTag) {
        this.patientUniqueId = thisTag.getAttributeValue("PatientUniqueId");
        // A stored action without an ActionToPerform child is logged. It falls back to an empty
        // identifier, or to a ScoringGroup identifier when a ScoringGroupId attribute is
        // non-blank, so this branch never leaves actionToPerform null.
        if (thisTag.findChild("ActionToPerform") == null) {
            Logger.logWarning("Found PxScheduledAction without an ActionToPerform tag - this shouldn't happen!");
            actionToPerform = new PxIdentifier("", "");
            String scoringGroupUid = thisTag.getAttribute("ScoringGroupId", "");
            if (!StringUtils.isBlank(scoringGroupUid)) {
                actionToPerform = new PxIdentifier(scoringGroupUid, "ScoringGroup");
            }
        } else {
            actionToPerform = PxIdentifier.fromXml(thisTag, "ActionToPerform");
        }
        this.dueDate = thisTag.getDateTimeAttrLegacy("DtDue");
        // A record read without completion or deletion dates gets empty dates here, so it reads
        // back as outstanding.
        this.staffCreated.loadWithDefault(thisTag, "StaffUidCreated", "DtCreated", DateTime.now());
        this.staffCompleted.loadWithDefault(thisTag, "StaffUidCompleted", "DtCompleted", DateTime.empty());
        this.staffDeleted.loadWithDefault(thisTag, "StaffUidDeleted", "DtDeleted", DateTime.empty());
        this.organisationUid = thisTag.getAttribute("OrganisationUid", "");
        // An absent Frequency attribute reads as -1, matching the field default.
        this.frequency = thisTag.getLongOr("Frequency", -1L);
    }

    public void setPatientUniqueId(String patientUniqueId) {
        this.patientUniqueId = patientUniqueId;
    }

    @Override
    public int getValue() {
        return 452;
    }

    @Override
    public String getTagName() {
        return "ScheduledAction";
    }

    /**
     * Writes the attribute names readFields reads, so the two must change together.
     * actionToPerform is written unconditionally and must be set. The ScoringGroupId fallback
     * attribute is never written back.
     */
    @Override
    public void writeFields(XmlTag thisTag, boolean isIdentityChange) {
        thisTag.setAttribute("PatientUniqueId", this.patientUniqueId);
        this.actionToPerform.toXml(thisTag, "ActionToPerform");
        thisTag.setDateTimeAttr("DtDue", this.dueDate);
        this.staffCreated.saveFields(thisTag, "StaffUidCreated", "DtCreated");
        this.staffCompleted.saveFields(thisTag, "StaffUidCompleted", "DtCompleted");
        this.staffDeleted.saveFields(thisTag, "StaffUidDeleted", "DtDeleted");
        thisTag.setAttribute("OrganisationUid", this.organisationUid);
        thisTag.setLong("Frequency", this.frequency);
    }

    @Override
    public SmartList<String> getSearchFields() {
        SmartList<String> fields = new SmartList<String>();
        fields.add(this.patientUniqueId);
        return fields;
    }

    @Override
    public String getPatientUniqueId() {
        return this.patientUniqueId;
    }

    @Override
    public int getRevision() {
        return 73;
    }

    /**
     * Selectable only while observation mode is enabled, checked on every call.
     */
    @Override
    public boolean isSelectable() {
        return ObsMode.isObsEnabled();
    }


    @Override
    public int getVisibleCount() {
        return 2;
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
    public String getStatusText() {
        return "Scheduled Obs";
    }

    public String getActionDescription() {
        return describeAction(actionToPerform);
    }

    /**
     * Reports pending changes exactly while the action is outstanding, until it is completed or
     * deleted.
     */
    @Override
    public boolean hasPendingChanges() {
        return isOutstanding();
    }

    public PxIdentifier getActionToPerform() {
        return this.actionToPerform;
    }

    public ContextValue getStaffCompleted() {
        return this.staffCompleted;
    }

    public ContextValue getStaffDeleted() {
        return this.staffDeleted;
    }

    public DateTime getCompletedDate() {
        return this.staffCompleted.getDate();
    }

    public DateTime getDeletedDate() {
        return this.staffDeleted.getDate();
    }

    public DateTime getDueDate() {
        return this.dueDate;
    }

    /**
     * Returns the frequency, so a new action reports -1 until setFrequency or readFields gives it
     * a value.
     */
    @Override
    public long getTableId() {
        return this.frequency;
    }

    /**
     * Gives the action's unique id only for ScoringGroup actions; fluid balance, template and
     * other actions give an empty string.
     */
    public String getScoringGroupUid() {
        if (actionToPerform.matchesTagName("ScoringGroup")) {
            return actionToPerform.getUniqueId();
        }
        return "";
    }

    /**
     * Outstanding means neither the completed nor the deleted context holds a date; either one
     * ends it.
     */
    public boolean isOutstanding() {
        return (!staffCompleted.hasDate()) && (!staffDeleted.hasDate());
    }

    public void setActionToPerform(PxIdentifier actionToPerform) {
        this.actionToPerform = actionToPerform;
    }

    public void setStaffCompleted(ContextValue staffCompleted) {
        this.staffCompleted = staffCompleted;
    }
}
