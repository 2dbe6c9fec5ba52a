/*
 * Downloads cached entity tables while observation mode is enabled, building a refresh request
 * from a prototype entity and, for some tables, passing the downloaded records on to a listener.
 * Each static factory pairs a fixed table number with a new prototype entity. The private
 * constructor stores the number, the prototype and an optional listener, and the overrides read
 * these fields back. The four factories for escalations, scheduled obs actions, ward attenders and
 * ward stays supply a PatientDetailsCacheAction as the listener. Every other factory goes through
 * the two-argument constructor, so its listener is null and saving downloaded records triggers
 * nothing extra.
 */
package app.clinical;

public class CacheLoader<T extends BaseEntity & PatientSession> extends IndexedRefreshTable<T> implements Cloneable {

    /**
     * Table number fixed by the factory and returned by getTableId2; the -1 default is always
     * replaced in the constructor.
     */
    private int tableId = -1;

    /**
     * Prototype entity that supplies both the revision used by getTableId and the status text
     * shown in the progress message.
     */
    private PatientSession source = null;
    
    /**
     * Optional callback that receives each batch of saved records; null means onAfterSave does
     * nothing.
     */
    private Consumer<? super SmartList<T>> listener = null;

    private CacheLoader(final int tableId, final PatientSession source) {
        // Delegates with a null listener, so loaders built this way only download and save.
        this(tableId, source, null);
    }
    
    public static CacheLoader createPublicHolidayEventsLoader() {
        return new CacheLoader<>(294, new PublicHolidayEvent());
    }

    public static CacheLoader createCallRecallTypeSubscriptionsLoader() {
        return new CacheLoader<>(297, new CallRecallTypeSubscription());
    }

    public static CacheLoader createDayTimePatternsLoader() {
        return new CacheLoader<>(292, new DayTimePattern());
    }

    public static CacheLoader createDayTimePatternGroupsLoader() {
        return new CacheLoader<>(293, new DayTimePatternGroup());
    }

    public static CacheLoader createDoseShortcutsLoader() {
        return new CacheLoader<>(267, new DoseShortcut());
    }

    public static CacheLoader createEscalationsLoader() {
        // One of the four factories that passes a listener, so records saved by this loader are
        // handed to the PatientDetailsCacheAction.
        return new CacheLoader<>(258, new Escalation(), new PatientDetailsCacheAction());
    }

    public static CacheLoader createEscalationPathsLoader() {
        return new CacheLoader<>(290, new EscalationPath());
    }

    public static CacheLoader createEscalationStepsLoader() {
        return new CacheLoader<>(291, new EscalationStep());
    }

    public static CacheLoader createEscalationStepStatusesLoader() {
        return new CacheLoader<>(308, new EscalationStepStatus());
    }

    public static CacheLoader createHospitalAdmissionsLoader() {
        return new CacheLoader<>(266, new HospitalAdmission2());
    }

    public static CacheLoader createHospitalAdmissionStatusesLoader() {
        return new CacheLoader<>(298, new HospitalAdmissionStatus());
    }

    public static CacheLoader createHospitalBedsLoader() {
        return new CacheLoader<>(265, new HospitalBed());
    }

    public static CacheLoader createHospitalBedOccupanciesLoader() {
        return new CacheLoader<>(264, new HospitalBedOccupancy());
    }

    public static CacheLoader createHospitalBedPlaceLinksLoader() {
        return new CacheLoader<>(273, new HospitalBedPlaceLink());
    }

    public static CacheLoader createOcrMappingRulesLoader() {
        return new CacheLoader<>(300, new OcrMappingRule());
    }

    public static CacheLoader createPatientLocationLinksLoader() {
        return new CacheLoader<>(285, new PatientLocationLink());
    }

    public static CacheLoader createPracticeTaskGroupEntriesLoader() {
        return new CacheLoader<>(261, new PracticeTaskGroupEntry());
    }

    public static CacheLoader createScheduledObsActionsLoader() {
        return new CacheLoader<>(256, new ScheduledObsAction(), new PatientDetailsCacheAction());
    }

    public static CacheLoader createScoringGroupsLoader() {
        return new CacheLoader<>(252, new ScoringGroup());
    }

    public static CacheLoader createScoringGroupItemsLoader() {
        return new CacheLoader<>(253, new ScoringGroupItem());
    }

    public static CacheLoader createScoringGroupItemScoresLoader() {
        return new CacheLoader<>(254, new ScoringGroupItemScore());
    }

    public static CacheLoader createScoringGroupOutcomesLoader() {
        return new CacheLoader<>(262, new ScoringGroupOutcome());
    }

    public static CacheLoader createScoringGroupOutcomeOverrideLinksLoader() {
        return new CacheLoader<>(301, new ScoringGroupOutcomeOverrideLink());
    }

    public static CacheLoader createShiftsLoader() {
        return new CacheLoader<>(259, new Shift());
    }

    public static CacheLoader createShiftDetailsLoader() {
        return new CacheLoader<>(295, new ShiftDetail());
    }

    public static CacheLoader createShiftPresetsLoader() {
        return new CacheLoader<>(260, new ShiftPreset());
    }

    public static CacheLoader createTaskNotificationSubscriptionsLoader() {
        return new CacheLoader<>(302, new TaskNotificationSubscription());
    }

    public static CacheLoader createTeamsLoader() {
        return new CacheLoader<>(281, new Team());
    }

    public static CacheLoader createTeamMembersLoader() {
        return new CacheLoader<>(282, new TeamMember());
    }

    public static CacheLoader createVitalObservationsLoader() {
        return new CacheLoader<>(299, new VitalObservation());
    }

    public static CacheLoader createWardAttendersLoader() {
        return new CacheLoader<>(272, new WardAttender(), new PatientDetailsCacheAction());
    }

    public static CacheLoader createWardStaysLoader() {
        return new CacheLoader<>(255, new WardStay(), new PatientDetailsCacheAction());
    }

    @Override
    public void onAfterSave(SmartList<T> recordsDownloaded) {
        // Runs only after the base table has saved the batch, so the listener sees records that
        // are already stored; a null listener is skipped rather than called.
        if (listener != null) {
            listener.accept(recordsDownloaded);
        }
    }

    @Override
    public EntityRequest getDataSource() {
        // The request is built from getTableId(), which returns the prototype's revision, not the
        // factory's tableId field.
        return new EntityRequest(getTableId(), true, "CacheRefreshable");
    }

    @Override
    public int getTableId2() {
        return tableId;
    }

    @Override
    public String getProgressMessage() {
        // The status text comes from the prototype entity, so each loader's message names its own
        // kind of data.
        return Localizer.formatObject("Downloading Data: {0}", source.getStatusText());
    }

    @Override
    public boolean isAvailable() {
        // Every loader is available only while observation mode is on, whichever table it covers.
        return ObsMode.isObsEnabled();
    }

    @Override
    public int getTableId() {
        // Reads the revision from the prototype passed to the constructor, so source must be
        // non-null before this is called.
        return source.getRevision();
    }

    /**
     * Every factory passes a fresh prototype, so a loader never shares its source with another
     * loader.
     */
    private CacheLoader(final int tableId, final PatientSession source, final Consumer<? super SmartList<T>> listener) {
        this.tableId = tableId;
        this.source = source;
        this.listener = listener;
    }
}
