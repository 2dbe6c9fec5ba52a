/*
 * Persists queued jobs and rebuilds runnable jobs from them. registerAll fills a static map from
 * job type to a prototype job. createItem wraps a job in a new record, serialising its parameters
 * to XML and giving it an unsaved unique id, and createRunnable later turns a stored type back
 * into a new Job. Stored columns are described by getChildren, read by readFrom and emitted by
 * getExtras, all in the same order. getItems declares one index over completion, deletion and
 * order. Equality and hashing rest on the unique id alone.
 */
package app.clinical;

import java.util.HashMap;

public final class JobQueueItem extends AbstractRecord {

	/**
	 * Keyed by job type. Values serve only as prototypes: createRunnable builds a fresh instance
	 * from each one's class, or copies a Cloneable one, which was built with arguments.
	 */
	private static HashMap<Integer, Object> registry = new HashMap();

	/**
	 * Assigned by createItem from UnsavedKey.nextUnsavedId(). While empty, the item equals only
	 * itself.
	 */
	private String uniqueId = "";
	/**
	 * Stays -1 until setJobOrder or readFrom sets it. It is the last field of the index in
	 * getItems.
	 */
	private long jobOrder = -1;
	private DateTime dtCompleted = DateTime.nullDateTime();
	private String xmlParameters = "";
	private long apiMessageId = -1;
	private boolean deleted = false;
	private boolean transientFlag = false;
	private int jobType = -1;

	/**
	 * Not among the stored columns, so an item loaded through readFrom has a null runnable until
	 * one is rebuilt with createRunnable(getJobType()) and set.
	 */
	private Job runnable = null;
	/**
	 * Built at construction, so its stack trace records the code path that created this instance.
	 * getCreationTrace exposes it.
	 */
	private Throwable creationTrace = new Throwable("Job queue item created: " + DateTime.currentTimestamp());

	/**
	 * Must run before createRunnable can resolve any type. Types given as literals here and types
	 * supplied by the jobs' own getJobType share one map, so a clash between them shows only as
	 * the report in register.
	 */
	public static void registerAll() {
		register(101, new AuthenticationTask());
		register(102, new CompleteLogonJob());
		register(208, new AccessRightsDownloadTask());
		register(107, new OldDataCleaner());
		register(219, new CacheIconsTask());
		register(222, new RelationshipTypesCacheJob());
		register(109, new SaveEntityJob());
		register(110, new AuditPatientActionJob());
		register(113, new SaveBinaryDataTask());
		register(112, new RemovePatientJob());
		register(209, new CarePlanTemplateJob());
		register(203, new TaskUpdateDownloader());
		register(205, new StaffDataDownloadTask());
		register(114, new UnusedObjectCleanupTask());
		register(211, new TemplateDownloadTask(0));
		register(226,
						 new TemplateDownloadTask(2));
		register(227,
						 new TemplateDownloadTask(1));
		register(274,
						 new TemplateDownloadTask(3));
		register(275,
						 new TemplateDownloadTask(4));
		register(287,
						 new TemplateDownloadTask(5));
		register(228, new ListDownloadTask());
		register(231, new VaccinationPickList());
		register(232, new VaccinationPartItem());
		register(115, new SaveKeyPressAuditTask());
		register(117, new MemorableInformationJob());
		register(201, new VisitDownloadTask());
		register(202, new AppointmentDownloadTask());
		register(235, new SystmOneMessageSync());
		register(236, new PatientDeductionsCheckTask());
		register(239, new ResetCachesTask());
		register(241, new PatientStatusTask());
		register(118, new OldPatientDataCleanupTask());
		register(244, new CaseDownloadJob());
		register(245, new VehicleDownloadTask());
		register(246, new SaveVehicleAssignmentJob());
		register(247, new CasePriorityDownloadTask());
		register(119, new LocalMaintenanceJob());
		register(248, new CodeMappingDownloadTask());
		register(249, new CodeMappingCacheJob());
		register(250, new GraphPresetsDownloadTask());
		register(251, new ServerDownloadTask());
		register(277, new SqlCipherReferenceUpdateTask());
		register(278, new PatientAppGroupsCheck());
		register(279, new ValidatorCacheTask());
		register(286, new OfflineLoginSaveTask());

		// The type comes from each job's getJobType rather than a literal.
		registerRunnable(CacheLoader.createScoringGroupsLoader());
		registerRunnable(CacheLoader.createScoringGroupItemsLoader());
		registerRunnable(CacheLoader.createScoringGroupItemScoresLoader());
		registerRunnable(CacheLoader.createWardStaysLoader());
		registerRunnable(CacheLoader.createScheduledObsActionsLoader());
		registerRunnable(CacheLoader.createEscalationsLoader());
		registerRunnable(CacheLoader.createShiftsLoader());
		registerRunnable(CacheLoader.createShiftPresetsLoader());
		registerRunnable(CacheLoader.createPracticeTaskGroupEntriesLoader());
		registerRunnable(CacheLoader.createScoringGroupOutcomesLoader());
		registerRunnable(CacheLoader.createHospitalBedOccupanciesLoader());
		registerRunnable(CacheLoader.createHospitalBedsLoader());
		registerRunnable(CacheLoader.createHospitalAdmissionsLoader());
		registerRunnable(new PatientDetailsCacheAction());
		registerRunnable(CacheLoader.createDoseShortcutsLoader());
		registerRunnable(new SaveLocationsTask());
		registerRunnable(new EscalationDownloadTask());
		registerRunnable(new GuidanceDownloadTask());
		registerRunnable(CacheLoader.createWardAttendersLoader());
		registerRunnable(new TemplateCacheTask2());
		registerRunnable(new CacheStaffMembersTask());
		registerRunnable(new UserImageLoadJob());
		registerRunnable(CacheLoader.createHospitalBedPlaceLinksLoader());
		registerRunnable(new CacheReferencedReportsJob());
		registerRunnable(CacheLoader.createTeamsLoader());
		registerRunnable(CacheLoader.createTeamMembersLoader());
		registerRunnable(new CacheInitTask());
		registerRunnable(CacheLoader.createPatientLocationLinksLoader());
		registerRunnable(new UpdateSearchTokensTask());
		registerRunnable(CacheLoader.createEscalationPathsLoader());
		registerRunnable(CacheLoader.createEscalationStepsLoader());
		registerRunnable(CacheLoader.createDayTimePatternGroupsLoader());
		registerRunnable(CacheLoader.createDayTimePatternsLoader());
		registerRunnable(CacheLoader.createPublicHolidayEventsLoader());
		registerRunnable(CacheLoader.createShiftDetailsLoader());
		registerRunnable(new OldDataCleanupJob());
		registerRunnable(CacheLoader.createCallRecallTypeSubscriptionsLoader());
		registerRunnable(CacheLoader.createHospitalAdmissionStatusesLoader());
		registerRunnable(CacheLoader.createVitalObservationsLoader());
		registerRunnable(CacheLoader.createOcrMappingRulesLoader());
		registerRunnable(CacheLoader.createScoringGroupOutcomeOverrideLinksLoader());
		registerRunnable(CacheLoader.createTaskNotificationSubscriptionsLoader());
		registerRunnable(CacheLoader.createEscalationStepStatusesLoader());
		registerRunnable(new PatientNameCacheTask());
	}

	/**
	 * HashMap.put replaces the earlier entry, so on a duplicate the later registration wins. The
	 * message is only a report.
	 */
	public static void register(int type, Object runnable) {
		Object existing = registry.put(type, runnable);
		if (existing != null) {
			AppLogger.reportMessage("Already registered job type " + type);
		}
	}

	public static void registerRunnable(Job job) {
		register(job.getJobType(), job);
	}

	/**
	 * Writes the job's parameters under an XmlParams root and stores the resulting string on the
	 * item.
	 */
	public static void serializeParameters(Job runnable, JobQueueItem item) {
		XmlTag parameters = new XmlTag("XmlParams");
		runnable.writeParameters(parameters);
		item.setXmlParameters(FactoryProvider.getFactory().toXmlString(parameters));
	}

	/**
	 * Returns null when the type is unregistered or instantiation throws. Each call yields a new
	 * object built through the class's no-argument constructor, so every registered job class
	 * needs one, unless it is Cloneable: its prototype is then copied with the arguments it was
	 * built with (a template download's type, a cache loader's table).
	 */
	public static Job createRunnable(int jobQueueItemType) {
		Job tmp = (Job) registry.get(jobQueueItemType);
		if (tmp == null) {
			AppLogger.reportMessage("Not registered JobQueueRunnable type: " + jobQueueItemType);
			return null;
		}

		Class tmpClass = tmp.getClass();
		try {
			// A Cloneable prototype is cloned through BaseJob, so it has to be a BaseJob.
			// Otherwise the cast throws, the catch logs it, and null is returned.
			return tmp instanceof Cloneable ? (Job) ((BaseJob) tmp).clone() : (Job) tmpClass.newInstance();
		} catch (Throwable t) {
			AppLogger.logThrowable(t);
			return null;
		}
	}

	/**
	 * Copies the job's type and transient flag at this moment. It keeps the passed job object
	 * itself as the runnable, and its parameters are serialised before the id is assigned.
	 */
	public static JobQueueItem createItem(Job runnable) {
		boolean isTransient = runnable.isTransient();
		int modes = runnable.getJobType();

		JobQueueItem item = new JobQueueItem();
		item.setJobType(modes);
		item.setTransient(isTransient);
		serializeParameters(runnable, item);
		item.setUniqueId(UnsavedKey.nextUnsavedId());
		item.setRunnable(runnable);

		return item;
	}

	public boolean isTransient() {
		return this.transientFlag;
	}

	public void setApiMessageId(long messageId) {
		this.apiMessageId = messageId;
	}

	public void setJobOrder(long jobOrder) {
		this.jobOrder = jobOrder;
	}

	public void setRunnable(Job runnable) {
		this.runnable = runnable;
	}

	public void setJobType(int jobQueueItemType) {
		this.jobType = jobQueueItemType;
	}

	public void setTransient(boolean transientFlag) {
		this.transientFlag = transientFlag;
	}

	/**
	 * Only UniqueId is exposed as an attribute.
	 */
	@Override
	public HashMap<String, Object> getAttributes() {
		HashMap tmp = new HashMap();
		tmp.put("UniqueId", this.uniqueId);
		return tmp;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setXmlParameters(String xmlParameters) {
		this.xmlParameters = xmlParameters;
	}

	/**
	 * Each column's position here must match the read order in readFrom and the value order in
	 * getExtras. A column added to one of the three must be added to the other two.
	 */
	@Override
	public SmartList<DataTypeInfo> getChildren() {
		SmartList tmp = new SmartList();
		tmp.add(new DataTypeInfo("DtCompleted", 4));
		tmp.add(new DataTypeInfo("Deleted", 1));
		tmp.add(new DataTypeInfo("JobOrder", 6));
		tmp.add(new DataTypeInfo("UniqueId", 0, 16L, false, true));
		tmp.add(new DataTypeInfo("XmlParameters", 7));
		tmp.add(new DataTypeInfo("ApiMessageId", 6));
		tmp.add(new DataTypeInfo("Transient", 1));
		tmp.add(new DataTypeInfo("JobType", 3));
		return tmp;
	}

	/**
	 * Requires the exact class and a non-empty uniqueId on both sides. For example, two distinct
	 * items with "" ids compare unequal, while "42" and "42" compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		Class tmp = obj.getClass();
		if (JobQueueItem.class != tmp) {
			return false;
		}

		if (StringUtils.isNullOrEmpty(this.uniqueId)) {
			return false;
		}

		String otherUniqueId = ((JobQueueItem) obj).uniqueId;
		if (StringUtils.isNullOrEmpty(otherUniqueId)) {
			return false;
		}

		return this.uniqueId.equals(otherUniqueId);
	}

	public String getUniqueId() {
		return this.uniqueId;
	}

	/**
	 * Falls back to the identity hash for an empty id, which fits equals returning false for
	 * distinct items without ids.
	 */
	@Override
	public int hashCode() {
		if (StringUtils.isNullOrEmpty(uniqueId)) {
			return super.hashCode();
		}
		return this.uniqueId.hashCode();
	}

	/**
	 * The reads follow getChildren's order. jobOrder and apiMessageId are both read with readTime.
	 */
	@Override
	public void readFrom(DataReader recordSet) throws Exception {
		this.dtCompleted = recordSet.readDate();
		this.deleted = recordSet.readBoolean();
		this.jobOrder = recordSet.readTime();
		this.uniqueId = recordSet.readString();
		this.xmlParameters = recordSet.readString();
		this.apiMessageId = recordSet.readTime();
		this.transientFlag = recordSet.readBoolean();
		this.jobType = recordSet.readInt();
	}

	public long getApiMessageId() {
		return this.apiMessageId;
	}

	@Override
	public SmartList<Object> getExtras() {
		SmartList extras = new SmartList();
		extras.add(this.dtCompleted);
		extras.add(Boolean.valueOf(this.deleted));
		extras.add(Long.valueOf(this.jobOrder));
		extras.add(this.uniqueId);
		extras.add(this.xmlParameters);
		extras.add(Long.valueOf(this.apiMessageId));
		extras.add(Boolean.valueOf(this.transientFlag));
		extras.add(Integer.valueOf(this.jobType));
		return extras;
	}

	/**
	 * Declares one index over DtCompleted, Deleted and JobOrder, in that field order.
	 */
	@Override
	public SmartList<ChildLink> getItems() {
		ChildLink deletedSearch = new ChildLink();
		deletedSearch.addField("DtCompleted");
		deletedSearch.addField("Deleted");
		deletedSearch.addField("JobOrder");
		SmartList search = new SmartList();
		search.add(deletedSearch);
		return search;
	}

	/**
	 * No unique index is declared here, so getItems holds the only index this record defines.
	 */
	@Override
	public ChildLink getUniqueIndex() {
		return null;
	}

	@Override
	public String toString() {
		return super.toString() + ", uniqueId=" + this.uniqueId + ", jobType=" + this.jobType +
					 ", xmlParameters=" + this.xmlParameters;
	}

	public Throwable getCreationTrace() {
		return this.creationTrace;
	}

	@Override
	public int getRevision() {
		return 36;
	}

	public long getJobOrder() {
		return this.jobOrder;
	}

	public Job getRunnable() {
		return this.runnable;
	}

	public int getJobType() {
		return this.jobType;
	}

	public String getXmlParameters() {
		return this.xmlParameters;
	}
}
