/*
 * Gathers a patient's scoring-group observations, scheduled actions, escalations and locations for
 * display, and acts on them through screens, dialogs and background tasks. getDateRange picks a
 * window from date preferences and the latest admission, and buildRecords uses that window to
 * combine performs, placeholder sessions, timeline schedules and derived value rows.
 * getSummaryRows, buildScoreCards and buildChartRows each hand the two resulting lists to a
 * different view. getActionItems prunes the patient's active scheduled actions and pairs each one
 * with its latest non-skipped performs. Edits finish through reloadPatient or reloadThen, which
 * persist the current session patient on a background task, retrieve it again and then run a
 * callback.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ObservationUtil {

	/**
	 * Orders admissions by admitted date, so findLatestEvent can take the last element after
	 * sorting as the most recent admission.
	 */
	private static final Comparator2<HospitalAdmission2> ADMITTED_DATE_COMPARATOR = new Comparator2<HospitalAdmission2>() {
		@Override
		public DateTime primaryKey(HospitalAdmission2 aAdmission) {
			return aAdmission.getAdmittedDate();
		}
	};

	/**
	 * Both ends come from date preferences 48 and 49, defaulting to the earliest and far-future
	 * dates. When both are present, the start is replaced by the primary event's date, if a
	 * primary event exists. resolveDate chooses how that date is found, using boolean preference
	 * 50, which defaults to true.
	 */
	public static Pair<DateTime, DateTime> getDateRange(ClinicalNode aPatient) {
		DateTime yStart = Preference2.getDatePreference(48L, DateTime.earliest());
		DateTime yEnd = Preference2.getDatePreference(49L, DateTime.farFuture());

		// Only this branch can move the start. The end date is left as read from the preference.
		boolean yDatesSet = DateTime.isPresent(yStart) && DateTime.isPresent(yEnd);
		if (yDatesSet) {
			SortableItem yPrimary = findPrimaryEvent(aPatient);
			if (yPrimary != null) {
				yStart = resolveDate(aPatient, yPrimary, Preference2.getBooleanPreference(50L, true));
			}
		}
		else if (!DateTime.isPresent(yEnd)) {
			yEnd.addDays(1);
		}

		return new Pair<>(yStart, yEnd);
	}

	/**
	 * One of three builders that share getDateRange, buildRecords and getLinkedValues. They differ
	 * only in the view factory they call at the end.
	 */
	public static SmartList<ScoreGrid> getSummaryRows(ClinicalNode aPatient, ScoringGroup aScoringGroup) {
		Pair<DateTime, DateTime> yRange = getDateRange(aPatient);

		Pair<SmartList<TaskStatusProvider>, SmartList<RecordSectionProvider>> yResult = buildRecords(aPatient, aScoringGroup, yRange);

		MultiValueMap<Diagnosis, Diagnosis> yLinkedValues = getLinkedValues(aPatient);

		return ScoreGrid.createViews(aScoringGroup, yResult.getFirst(), yResult.getSecond(), yLinkedValues, 40, aPatient);
	}

	/**
	 * Timeline variant. It also passes both window ends, so the drawing covers the same range the
	 * records were filtered to.
	 */
	public static TimelineDrawable buildScoreCards(ClinicalNode yPatient, ScoringGroup aScoringGroup) {
		Pair<DateTime, DateTime> yRange = ObservationUtil.getDateRange(yPatient);
		DateTime yStart = yRange.getFirst();
		DateTime yEnd = yRange.getSecond();

		Pair<SmartList<TaskStatusProvider>, SmartList<RecordSectionProvider>> yResult = buildRecords(yPatient, aScoringGroup, yRange);

		MultiValueMap<Diagnosis, Diagnosis> yLinkedValues = ObservationUtil.getLinkedValues(yPatient);

		return TimelineDrawable.create(aScoringGroup, yResult.getFirst(), yResult.getSecond(), yLinkedValues, yPatient, yStart, yEnd);
	}

	/**
	 * Chart-grid variant. It takes the same inputs as the others, without the window bounds.
	 */
	public static ScoringGroupGrid buildChartRows(ClinicalNode aPatient, ScoringGroup aScoringGroup) {
		Pair<DateTime, DateTime> yRange = ObservationUtil.getDateRange(aPatient);

		Pair<SmartList<TaskStatusProvider>, SmartList<RecordSectionProvider>> yResult = buildRecords(aPatient, aScoringGroup, yRange);

		MultiValueMap<Diagnosis, Diagnosis> yLinkedValues = ObservationUtil.getLinkedValues(aPatient);

		return ScoringGroupGrid.create(aScoringGroup, yResult.getFirst(), yResult.getSecond(), yLinkedValues, aPatient);
	}

	/**
	 * Returns the first action item whose source equals the identifier, or null when none matches.
	 * Each call rebuilds the whole list through getActionItems, including its pruning and perform
	 * lookups.
	 */
	public static TermRecord findAction(ClinicalNode aPatient, PxIdentifier aIdentifier) {
		ArrayList<TermRecord> yList = getActionItems(aPatient);
		for (int i = 0; i < SmartList.sizeOf(yList); i++) {
			TermRecord r = yList.get(i);

			if (aIdentifier.equals(r.getSource())) {
				return r;
			}
		}

		return null;
	}

	/**
	 * Produces one TermRecord per active scheduled action that survives pruning, sorted by name at
	 * the end.
	 */
	public static SmartList<TermRecord> getActionItems(ClinicalNode aPatient) {
		SmartList<TermRecord> yResult = new SmartList<>();

		String yPatientUid = aPatient.getUniqueId();
		ArrayList<ScheduledObsAction> yActions = aPatient.getActiveScheduledActions();

		// Walks backwards so that remove(i) does not shift entries that have not been visited yet.
		for (int i = yActions.size() - 1; i >= 0; i--) {
			ScheduledObsAction a = yActions.get(i);
			PxIdentifier yTag = a.getActionToPerform();

			boolean yRemove;
			// Scoring-group actions are dropped when their group is not found. Fluid balance
			// actions are dropped without a local store or without the FluidBalanceEnabled flag.
			// Template actions are dropped when no version exists. Any other tag is logged and
			// kept.
			if (yTag.matchesTagName("ScoringGroup")) {
				ScoringGroup m = ScoringGroup.findByUniqueId(a.getScoringGroupUid());
				yRemove = (m == null);
			}
			else if (yTag.matchesTagName("FluidBalanceEntry")) {
				yRemove = !AccessRules.hasLocalStore() || !AppState.hasFlag("FluidBalanceEnabled");
			}
			else if (yTag.matchesTagName("Template")) {
				Template t = Template.findLatestVersion(yTag.getUniqueId());
				yRemove = t == null;
			}
			else {
				Logger.logWarning("Unhandled tag " + yTag.getTagName());
				yRemove = false;
			}

			if (yRemove) {
				yActions.remove(i);
			}
		}


		// Get related performs
		SmartList<ScoringGroupPerform> yAllPerforms = aPatient.getScoringGroupPerforms();
		// With an admission present, only performs done on or after its admitted date count.
		// Without one, every perform is used.
		HospitalAdmission2 yEvent = findLatestEvent(aPatient);
		SmartList<ScoringGroupPerform> yPerforms = yEvent != null
				// only use data within event if there is one set
				? filterByDate(yAllPerforms, aPatient, yEvent)
				: yAllPerforms;
		// Skipped results are removed so that the latest and previous statuses set in buildAction
		// come from recorded results.
		yPerforms = filterNonEmpty(yPerforms);
		// Groups performs by scoring-group uid so that each action can pick up only its own
		// performs.
		MultiValueMap<String, SmartList<ScoringGroupPerform>> yMap = ScoringGroupPerform.indexByScoringGroup(yPerforms);


		// Build
		for (int i = 0, n = yActions.size(); i < n; i++) {
			ScheduledObsAction yAction = yActions.get(i);

			PxIdentifier yTag = yAction.getActionToPerform();
			String yUid = yTag.getUniqueId();
			// Actions that are not scoring groups keep this empty list, so buildAction leaves
			// their status, date and default status unset.
			SmartList<ScoringGroupPerform> yInnerPerforms = new SmartList<>();
			if (yTag.matchesTagName("ScoringGroup")) {
				yInnerPerforms = yMap.getListOrEmpty(yUid);
			}

			TermRecord yResultItem = buildAction(yPatientUid, yInnerPerforms, yAction);
			yResult.add(yResultItem);
		}

		yResult.sortBy(TermRecord.BY_NAME);
		return yResult;
	}

	/**
	 * Scoring groups and templates share the "Record Observations" label. Unknown tags log a
	 * warning and return an empty string.
	 */
	public static String getActionLabel(PxIdentifier aAction) {
		if (aAction.matchesTagName("ScoringGroup") || aAction.matchesTagName("Template")) {
			return Localizer.translateSimple("Record Observations");
		}
		if (aAction.matchesTagName("FluidBalanceEntry")) {
			return Localizer.translateSimple("Record Fluid Balance");
		}

		Logger.logWarning("Unexpected action [" + aAction + "]");
		return "";
	}

	/**
	 * Maps each blood pressure reading's systolic value to its diastolic value.
	 */
	public static MultiValueMap<Diagnosis, Diagnosis> getLinkedValues(ClinicalNode patient) {
		ArrayList<BloodPressureReading> list = patient.getBloodPressureReadings();
		MultiValueMap<Diagnosis, Diagnosis> map = new MultiValueMap<>();
		for (BloodPressureReading reading : list) {
			map.put(reading.getSystolic(), reading.getDiastolic());
		}
		return map;
	}

	/**
	 * Keeps only the window diagnoses whose unique id is not a key of the index that
	 * indexByCtv3Code builds from the scores. Diagnoses that already have a score are therefore
	 * not turned into extra rows.
	 */
	private static SmartList<Diagnosis> excludeExisting(ClinicalNode aPatient, SmartList aAll, SmartList<Diagnosis> aWindow) {
		HashMap<String, DiagnosisScore> yExisting = DiagnosisScore.indexByCtv3Code(aAll);
		SmartList<Diagnosis> yResult = new SmartList<>();

		for (int i = 0, n = aWindow.size(); i < n; i++) {
			Diagnosis d = aWindow.get(i);

			if (!yExisting.containsKey(d.getUniqueId())) {
				yResult.add(d);
			}
		}

		return yResult;
	}

	/**
	 * For each value that passes the isBlankOr name check and whose perform id belongs to
	 * aScorings, adds one row per primary score and then one per filtered extra item. Values whose
	 * perform lies outside the given performs get no rows. Escalation rows for every perform are
	 * appended last.
	 */
	private static SmartList<Binding> buildDerivedRows(SmartList<ScoringGroupPerform> aScorings,
	                                                  SmartList<ScoringGroupPerformItem> aValues, RecordQuery aContext) {

		// Build result, using scored item as context object
		SmartList<Binding> result = new SmartList<>();

		// Index performs by unique ID
		MultiValueMap<String, ScoringGroupPerform> scoringGroupPerformMap = ClinicalEntity.keyByUniqueId(aScorings);
		// The key list serves only for membership tests. contains is a linear search, so the cost
		// grows with the number of performs times the number of values.
		ArrayList<String> yIds = scoringGroupPerformMap.keyList();

		// Add rows only for named values whose perform is in the list
		for (int i = 0; i < aValues.size(); i++) {
			ScoringGroupPerformItem value = aValues.get(i);
			String sessionId = value.getScoringGroupPerformId();
			if (!StringUtils.isBlankOr(value.getName(), false) && yIds.contains(sessionId)) {
				RecordItem yKqResult = value.getChild();
				List<CodedItem> yPrimaryValues = yKqResult.getScores();
				List<CodedItem> yExtraValues = aContext.getFilteredItems(yKqResult, true);

				// Primary scores are added before extra items, so each value's rows keep that
				// order in the result.
				addValueRows(result, scoringGroupPerformMap, value, sessionId, yPrimaryValues);
				addValueRows(result, scoringGroupPerformMap, value, sessionId, yExtraValues);
			}
		}

		for (int i = 0; i < aScorings.size(); i++) {
			EscalationUtils.addEscalationsForResult(result, aScorings.get(i), aContext);
		}

		return result;
	}

	/**
	 * Removes already scored diagnoses from the window before building the group's item cells from
	 * what remains.
	 */
	private static SmartList<Binding> buildFilteredRows(ClinicalNode aPatient, ScoringGroup aScoringGroup, SmartList aScorings, SmartList<Diagnosis> aWindow) {
		SmartList<Diagnosis> yFiltered = excludeExisting(aPatient, aScorings, aWindow);
		return ScoreGrid.buildItemCells(yFiltered, aScoringGroup);
	}

	/**
	 * Joins one segment per matching identity with " / ". An empty string results when nothing
	 * matches. The builder is wiped as its text is taken.
	 */
	public static String formatBreadcrumb(String aForegroundPatient) {
		StringBuilder yResult = StringBuilders.newBuilder();

		ArrayList<PatientIdentity> yRows = findMatchingItems(aForegroundPatient);
		for (int i = 0; i < SmartList.sizeOf(yRows); i++) {
			PatientIdentity r = yRows.get(i);
			StringUtils.appendWithSeparator(yResult, formatSegment(r, ""), " / ");
		}

		return StringBuilders.toStringAndWipe(yResult);
	}

	/**
	 * Treats the identity's surname field as a location id. If it differs from the given value, it
	 * is replaced by the location description or the unknown text; if it equals the value, the
	 * location part is blank. The authority id is then joined after " ► ".
	 */
	public static String formatSegment(PatientIdentity r, String aForegroundPatient) {
		String yLocation = r.getPatientSurname();
		if (!yLocation.equals(aForegroundPatient)) {
			yLocation = Location.getDescriptionOrUnknown(yLocation);
		}
		else {
			yLocation = "";
		}

		String yUid = r.getAuthorityId();
		return StringUtils.joinWithSeparator(yLocation, yUid, " ► ");
	}

	/**
	 * Concatenates ward stays, ward attenders and patient-location links for the patient, in that
	 * order. Duplicates are not removed.
	 */
	public static SmartList<PatientIdentity> findMatchingItems(String aForegroundPatient) {
		SmartList<PatientIdentity> yList = new SmartList<>();
		yList.addAll(WardStay.findByPatient(aForegroundPatient));
		yList.addAll(WardAttender.queryByUniqueId(aForegroundPatient));
		yList.addAll(PatientLocationLink.findForPatient(aForegroundPatient));

		return yList;
	}

	/**
	 * Combines the string-list values of preference item 40 with its single string value, which is
	 * appended through addNonBlank.
	 */
	public static SmartList<String> getSchedulableIds() {
		Preference2 yPref = AppState.findOrCreateItem(40L);
		SmartList<String> yValues = yPref.getStringListValues();
		yValues.addNonBlank(yPref.getString());

		return yValues;
	}

	/**
	 * Resolves the event behind the grid item at the index and opens it alone in a showcase
	 * screen. Items without an event do nothing.
	 */
	public static void publishEvent(ScoreGrid rows, int index) {
		TaskStatusProvider item = rows.itemAtX(index);
		Event event = getEventOf(item);
		if (event != null) {
			MedicalRecordEntryList container = new MedicalRecordEntryList(SmartList.singleton(event));
			ScreenRouter.openScreen(new ShowcaseScreen(container));
		}
	}

	/**
	 * Called by finishEditing only after a save while saved escalations were pending, to tell the
	 * user that sending is delayed.
	 */
	private static void warnIfOffline() {
		boolean yOnline = AppState.getKeyStore().isOnline();
		if (!yOnline) {
			String yMessage = "You are currently offline. Your escalation will not be sent until you go back online. "
					+ "Please use the Escalation Overview screen to check it has been sent once your connection has been restored.";

			Dialogs.showLegacyTextOnly(yMessage);
		}
	}


	/**
	 * The group-wide usesOldEscalation setting picks between the two escalation screens. Both open
	 * for the active patient with a null first argument.
	 */
	public static void openEscalation() {
		if (ScoringGroup.usesOldEscalation()) {
			EscalationPage page = new EscalationPage(null, Session.getActivePatient());
			ScreenRouter.openScreen(page);
		}
		else {
			EscalationScreen2 screen = new EscalationScreen2(null, Session.getActivePatient());
			ScreenRouter.openScreen(screen);
		}
	}

	/**
	 * Dispatches on the source tag. A scoring group is recorded as scored only when it is found
	 * and active; templates are always recorded unscored. Fluid balance looks up the scheduled
	 * action by the record's text, which buildAction set to the action uid, and launches its
	 * screen.
	 */
	public static void performAction(TermRecord aObservation, ClinicalNode aPatient) {
		PxIdentifier yAction = aObservation.getSource();
		if (yAction.matchesTagName("ScoringGroup")) {
			ScoringGroup yGroup = ScoringGroup.findByUniqueId(yAction.getUniqueId());
			boolean yScored = (yGroup != null) && yGroup.isActive();

			recordObservation(aObservation, yScored);
		}
		else if (yAction.matchesTagName("Template")) {
			recordObservation(aObservation, false);
		}
		else if (yAction.matchesTagName("FluidBalanceEntry")) {
			ScheduledObsAction a = aPatient.findScheduledAction(aObservation.getText());
			FluidBalanceScreen yScreen = new FluidBalanceScreen(a);

			Wizard.launch(aPatient.getUniqueId(), yScreen, false);
		}
		else {
			Logger.logWarning("Unexpected action [" + yAction + "]");
		}
	}

	/**
	 * Finds the scheduled action whose uid is the item's text in the foreground patient's task
	 * list, then launches a survey for the latest template. Finishing the survey to the end opens
	 * the schedule screen for the same action and tag; stopping early only closes the survey
	 * screen.
	 */
	private static void openTemplate(TermRecord aItem) {
		String yAction = aItem.getText();

		ClinicalNode yPatient = Session.getForegroundPatient();
		SmartList yTasks = yPatient.getTaskList();
		ScheduledObsAction action = (ScheduledObsAction) ClinicalEntity.findByUniqueId(yAction, yTasks);

		PxIdentifier yTag = action.getActionToPerform();
		Template yTemplate = Template.findLatest(yTag.getUniqueId(), Template.TYPE_TEMPLATE);
		// A template that has not been downloaded stops here with a message instead of opening a
		// survey.
		if (yTemplate == null) {
			Dialogs.showLegacyLocalizedKeyed("This template has not yet downloaded, try again later.");
			return;
		}

		Consumer<Pair<Screen, Boolean>> yHandler = new Consumer<Pair<Screen, Boolean>>() {
			@Override
			public void accept(Pair<Screen, Boolean> aArg) {
				Screen yScreen = aArg.getFirst();
				boolean yCompletedToEnd = aArg.getSecond();

				if (yCompletedToEnd) {
					openScheduledAction(action, yTag);
				}
				else {
					yScreen.finishScreen(true);
				}
			}
		};

		SurveyPage yPage = new SurveyPage(yTemplate);
		yPage.setOnCompletion(yHandler);

		Wizard.launch(yPatient.getUniqueId(), yPage, false);
	}

	/**
	 * Builds the schedule screen for an existing action, carrying the action's table id and
	 * description into it.
	 */
	public static void openScheduledAction(ScheduledObsAction anAction, PxIdentifier aTag) {
		DateTime yDate = DateTime.now();

		long yTableId = anAction.getTableId();
		if (yTableId != -1) {
			yDate.addMinutes((int) yTableId);
		}

		// A set due date on the action overrides the time worked out from now.
		DateTime yDueDate = anAction.getDueDate();
		if (yDueDate.isSet()) {
			yDate = yDueDate;
		}
		long yId = anAction.getTableId();
		String yComment = anAction.getActionDescription();

		ScheduleObsScreen yScreen = new ScheduleObsScreen(aTag, yDate, yId, "", yComment, null, null, anAction);

		ScreenRouter.showScreen(yScreen);
	}

	/**
	 * Runs the retrieval on a background task. The handler finishes through AppFacade when a
	 * patient comes back. When no patient is returned and the state has no issues of its own, it
	 * shows a generic online message instead.
	 */
	public static void retrievePatient(final String aForegroundPatient) {
		Provider<ConsultationLinkState> yTask = new Provider<ConsultationLinkState>() {
			@Override
			public ConsultationLinkState get() {
				return Session.retrieveWithOptions(aForegroundPatient, null, true);
			}
		};

		Consumer<ConsultationLinkState> yHandler = new Consumer<ConsultationLinkState>() {
			@Override
			public void accept(ConsultationLinkState aState) {
				Patient yPatient = aState.showErrorsAndGetPatient();
				if (yPatient != null) {
					AppFacade.finishAndGetPatient();
				}
				else if (!aState.hasIssues()) {
					Dialogs.showLegacyTextOnly("Failed to retrieve patient, check you are online.");
				}
			}
		};

		BackgroundTasks.execute(yTask, yHandler, "Retrieve patient from obs wrapper util");
	}

	/**
	 * True when filterSaved leaves at least one of the patient's escalations.
	 */
	private static boolean hasPendingItems(ClinicalNode aPatient) {
		SmartList<Escalation> yEscs = aPatient.getEscalations();
		return !CollectionUtils.isNullOrEmpty(ClinicalEntity.filterSaved(yEscs));
	}

	/**
	 * Builds the pick list from every scoring group, a fluid balance entry when the local store
	 * and flag allow it, and each ad-hoc template that has a version, sorted by display text.
	 * After a pick, a patient already scheduled for that tag is warned and stopped. Otherwise,
	 * after any age-restriction confirmation, the schedule dialog opens at the current time with
	 * id -1 and an empty comment.
	 */
	public static void showScheduleDialog() {
		SmartList<KeyValueItem<PxIdentifier, String>> yScoringGroups = new SmartList<>();

		// Add scoring groups
		ArrayList<ScoringGroup> yScoring = ScoringGroup.getScoringGroups();
		for (int i = 0; i < yScoring.size(); i++) {
			ScoringGroup m = yScoring.get(i);

			PxIdentifier yTag = m.getUniqueIdAndTagName();
			String yName = m.getName();

			KeyValueItem yItem = new KeyValueItem(yTag, yName);
			yScoringGroups.add(yItem);
		}

		// Add fluid balance
		if (AccessRules.hasLocalStore() && AppState.hasFlag("FluidBalanceEnabled")) {
			// Pairs a fixed uid with the FluidBalanceEntry tag. getActionItems and performAction
			// recognise this entry by the tag name only.
			PxIdentifier action = new PxIdentifier("ffffffffffffffff", "FluidBalanceEntry");

			String name = Localizer.translateSimple("Fluid balance");
			KeyValueItem yItem = new KeyValueItem(action, name);
			yScoringGroups.add(yItem);
		}

		// Add ad-hoc templates
		SmartList<String> yTemps = AppState.getStringList("TemplatesThatCanBeScheduledAdHoc");
		if (!SmartList.isNullOrEmpty(yTemps)) {
			for (int i = 0; i < yTemps.size(); i++) {
				String yUid = yTemps.get(i);
				Template t = Template.findLatestVersion(yUid);

				if (t != null) {
					PxIdentifier yTag = new PxIdentifier(yUid, "Template");
					String yName = t.getName();

					KeyValueItem yItem = new KeyValueItem(yTag, yName);
					yScoringGroups.add(yItem);
				}
			}
		}

		// An empty list ends with a message instead of showing an empty picker.
		if (CollectionUtils.isNullOrEmpty(yScoringGroups)) {
			Dialogs.showLegacyTextOnly("There are no Scoring Groups available. Please try again later.");
			return;
		}

		// Sort
		yScoringGroups.sortBy(KeyValueItem.BY_DISPLAY);

		// Show scoring groups
		PlatformActions yController = AppFacade.getController();
		yController.pickFromList(Localizer.translateSimple("Schedule Obs"), yScoringGroups, new Consumer<PxIdentifier>() {
			@Override
			public void accept(final PxIdentifier tag) {
				ClinicalNode yPatient = Session.getCurrentPatient();
				SmartList yExisting = yPatient.getScheduledActionsFor(tag);

				if (!CollectionUtils.isNullOrEmpty(yExisting)) {
					Dialogs.showWarning("This patient is already scheduled for this observation.");
					return;
				}

				runForTag(tag, yPatient, new Runnable() {
					@Override
					public void run() {
						String yDescription = ScheduledObsAction.describeAction(tag);
						DateTime yTime = DateTime.now();
						long yId = -1;
						String yComment = "";

						AppFacade.showDialog(tag, yTime, yId, yComment, yDescription, null, null);
					}
				});
			}
		});
	}

	/**
	 * Uses the same date window as the charts for the foreground patient and passes the group's
	 * performs in that window to hasRecentResult.
	 */
	public static boolean isScoringGroupRecordable(ScoringGroup group) {
		ClinicalNode patient = Session.getForegroundPatient();
		Pair<DateTime, DateTime> range = getDateRange(patient);
		SmartList<ScoringGroupPerform> records = group.getDiagnosesInRange(patient, range.getFirst(), range.getSecond());
		return EscalationUtils.hasRecentResult(records);
	}

	/**
	 * Exact, case-sensitive comparison of the profile type with "A&E".
	 */
	public static boolean isAeSite() {
		Organisation yProfile = AppState.getUserProfile();
		String ySiteType = yProfile.getType();
		return ySiteType.equals("A&E");
	}

	/**
	 * Creates a perform for the record's scoring group, with a default diagnosis built from the
	 * group code, the record text as comment and an empty action identifier. The perform is added
	 * to the patient, and a persisting reload returns to the home screen on success. For records
	 * built by getActionItems, the text is the scheduled action uid.
	 */
	public static void addUnscoredObservation(Patient aPatient, TermRecord aObservation, String aContext) {
		String yGroupUid = aObservation.getScoringGroup();
		ScoringGroup aScoringGroup = ScoringGroup.findByUniqueId(yGroupUid);
		Diagnosis aDiagnosis = Diagnosis.createWithDefaults(aScoringGroup.getCode(), "", aPatient);

		String yComment = aObservation.getText();
		PxIdentifier yAction = new PxIdentifier();

		ScoringGroupPerform yKq = ScoringGroupPerform.createForPatient(aScoringGroup, aDiagnosis, aPatient, yComment, yAction);
		yKq.setCountersigningContext(aContext);
		yKq.reset();
		aPatient.getPerforms().add(yKq);
		reloadPatient(true);
	}

	/**
	 * ===================================================================
	 * Escalation/Action
	 * ===================================================================
	 */

	public static void recordOutcome(final Escalation aEscalation, final PrunitChoice aOutcome, final String aDescription) {
		// Applies the outcome without a separate scheduled task, so the update goes to the
		// escalation's own task.
		applyOutcome(aEscalation, aOutcome, aDescription, null);
	}


	/**
	 * Marks the escalation with the outcome choice and the current user, then adds a "Completed"
	 * update to a task: the given one when it is not null, otherwise the escalation's own. The
	 * update text is "Outcome: name", followed by the description after a blank line when the
	 * description is not blank. Both the task and the escalation are then added to the session's
	 * current patient.
	 */
	public static void applyOutcome(Escalation aEscalation, PrunitChoice aOutcome, String aDescription, ClinicalTask aScheduled) {
		Patient aPatient = Session.getCurrentPatient();
		aEscalation.setActionTakenChoiceUid(aOutcome.getUniqueId());
		aEscalation.setActionTakenStaff(ContextValue.ofCurrentUser());

		aEscalation.setDirty(true);

		ClinicalTask a = aEscalation.getTask();
		if (aScheduled != null) {
			a = aScheduled;
		}

		String yTitle = Localizer.formatObject("Outcome: {0}", aOutcome.getName());
		if (!StringUtils.isBlank(aDescription)) {
			yTitle += "\n\n" + aDescription;
		}

		// Both entries of the array are read, so it must hold at least two elements. Element 0
		// becomes the recipient name, and element 1 goes in the argument slot just before it.
		String[] yRecipient = a.getRecipientTypeAndName();
		String yRecipientName = yRecipient[0];

		a.addUpdate("", yTitle, true, false, "Completed", false, yRecipient[1], yRecipientName, DateTime.farFuture(), false, true, aPatient);
		aPatient.addTask(a);

		aPatient.addEscalation(aEscalation);
	}

	/**
	 * ===================================================================
	 * Scoring Group
	 * ===================================================================
	 */

	public static void recordObservation(final TermRecord aItem, final boolean aScored) {
		if (aScored) {
			DatabaseService yService = RecordService.getInstance();
			if (!yService.isReferenceDataLoaded()) {
				Dialogs.showLegacyLocalizedKeyed("You cannot record a scored observation for a patient until reference data has been downloaded");
				return;
			}
		}

		if (aItem.getSourceCode().equals("Template")) {
			openTemplate(aItem);
		}
		else {
			String yScoringGroupId = aItem.getScoringGroup();
			final ScoringGroup yScoringGroup = ScoringGroup.findByUniqueId(yScoringGroupId);

			if (yScoringGroup != null) {
				final String yObservation = aItem.getText();
				final ClinicalNode aPatient = Session.getCurrentPatient();
				confirmAndRun(yScoringGroup, aPatient, new Runnable() {
					@Override
					public void run() {
						yScoringGroup.performEntryMethod(aScored, yObservation);
					}
				});
			}
			else {
				Logger.logWarning("Null scoring group for ID " + yScoringGroupId);
			}
		}
	}

	/**
	 * Asks for confirmation first. Yes records the item unscored; No does nothing.
	 */
	public static void confirmUnscored(final TermRecord aItem) {
		Startable runnable = new Startable() {
			@Override
			public void onStart() {
				recordObservation(aItem, false);
			}

			@Override
			public void onStop() {
				// Cancel non-destructive
			}
		};

		String message = "Recording unscored observations will not score " + "or " +
				"schedule observations based on the values " +
				"recorded. Are you sure you want to continue?";

		Dialogs.showLegacyFormattedAction(runnable, "Warning", message, new SmartList<>(), "Yes",
				"No", -1);
	}

	/**
	 * Gives each row as context the perform recorded for its diagnosis's event. Rows whose event
	 * has no perform share one placeholder session per event, dated at the event time. Only the
	 * placeholders are returned, and buildRecords adds them to its first list.
	 */
	private static SmartList<PlaceholderSession> groupByEvent(SmartList<Binding> aRows, SmartList<ScoringGroupPerform> aAll) {
		HashMap<Event, ScoringGroupPerform> yMap = MultiValueMap.indexBy(aAll, ScoringGroupPerform.EVENT_OF_RECORD);

		MultiValueMap<Event, PlaceholderSession> yResult = new MultiValueMap<>();
		for (int i = 0; i < aRows.size(); i++) {
			Binding b = aRows.get(i);
			// The cast relies on the rows coming from buildFilteredRows, whose sections are
			// diagnoses.
			Diagnosis d = (Diagnosis) b.getKgSection();
			Event e = d.getEvent();

			ScoringGroupPerform yRecord = yMap.get(e);
			if (yRecord != null) {
				b.setContext(yRecord);
			}
			else {
				PlaceholderSession yPlaceholder = yResult.get(e);
				if (yPlaceholder == null) {
					DateTime yTime = e.getDtEvent();
					yPlaceholder = new PlaceholderSession(e, yTime);

					yResult.put(e, yPlaceholder);
				}

				b.setContext(yPlaceholder);
			}
		}

		return yResult.valueList();
	}

	/*
	 * ===================================================================
	 * Scheduled action
	 * ===================================================================
	 */

	public static void scheduleFollowUp(ClinicalNode aPatient, TermRecord aAction, String aReason) {
		// The lookup uses the record's text as the scheduled action uid, as buildAction sets it.
		ScheduledObsAction yScheduled = findScheduledAction(aPatient, aAction);
		if (yScheduled == null) {
			Logger.logWarning("Failed to find ScheduledAction " + aAction.getText());
			return;
		}

		yScheduled.setStaffDeleted(ContextValue.ofCurrentUser());
		yScheduled.setDirty(true);
		aPatient.addScheduledAction(yScheduled);

		ScheduledActionAmendment yAmend = ScheduledActionAmendment.createFrom(yScheduled);
		yAmend.setType(1L);
		yAmend.setReason(aReason);
		aPatient.getAmendments().add(yAmend);

		reloadPatient(true);
	}

	/**
	 * Checks, in order: the user's role id in the users preference, any team from getTeamsOfType
	 * for that id in the screens preference, the staff role id in the roles preference, and
	 * finally whether the escalation was created from the same id. The first match returns true;
	 * if none match, the result is false.
	 */
	public static boolean canEscalate(Escalation yEsc) {
		StaffRole yUser = AppState.getCurrentStaffMember();
		String ySiteId = yUser.getRoleId();

		Organisation yProfile = AppState.getUserProfile();

		String yPref = "EscalationRecipientsUsers";
		SmartList<String> yAllowSites = yProfile.getPreferenceValues(yPref);
		if (yAllowSites.contains(ySiteId)) {
			return true;
		}

		yPref = "EscalationRecipientsScreens";
		yAllowSites = yProfile.getPreferenceValues(yPref);
		SmartList<String> yScreens = Team.getTeamsOfType(ySiteId);
		if (yAllowSites.containsAny(yScreens)) {
			return true;
		}

		yPref = "EscalationRecipientsRoles";
		String yRole = yUser.getStaffRoleId();
		yAllowSites = yProfile.getPreferenceValues(yPref);
		if (yAllowSites.contains(yRole)) {
			return true;
		}

		String yCreatedFrom = yEsc.getCreatedContext().getUniqueId();
		if (StringUtils.equalsNullSafe(yCreatedFrom, ySiteId)) {
			return true;
		}

		return false;
	}

	/**
	 * Runs the action at once when the group has no age restrictions for the patient. Otherwise it
	 * shows the restrictions in a confirm dialog that is given the action.
	 */
	private static void confirmAndRun(ScoringGroup aScoringGroup, ClinicalNode aPatient, final Runnable aAction) {
		SmartList<String> yWarnings = EscalationUtils.getAgeRestrictions(aPatient, aScoringGroup);

		if (!CollectionUtils.isNullOrEmpty(yWarnings)) {
			String yMessage = EscalationUtils.buildRestrictionsMessage(yWarnings);
			Dialogs.showLegacyConfirm(yMessage, aAction);
		}
		else {
			aAction.run();
		}
	}

	/**
	 * Only scoring-group tags go through the age-restriction check; any other tag runs
	 * immediately.
	 */
	private static void runForTag(PxIdentifier aTag, ClinicalNode aPatient, final Runnable aAction) {
		if (aTag.matchesTagName("ScoringGroup")) {
			ScoringGroup m = ScoringGroup.findByUniqueId(aTag.getUniqueId());
			confirmAndRun(m, aPatient, aAction);
		}
		else {
			aAction.run();
		}
	}

	/**
	 * ===================================================================
	 * Derived Values
	 * ===================================================================
	 */

	public static void addValueRows(SmartList<Binding> result, MultiValueMap<String, ScoringGroupPerform> map,
	                                ScoringGroupPerformItem value, String diagnosisId, List<CodedItem> items) {
		for (int j = 0; j < items.size(); j++) {
			CodedItem item = items.get(j);
			Binding b = new Binding(new NullNoteValue(value), item);
			b.setContext(map.get(diagnosisId));
			result.add(b);
		}
	}

	/**
	 * Deletes every stored patient that is not marked dirty and keeps the dirty ones, telling the
	 * user how many were kept. The callback runs after this in both cases.
	 */
	public static void deleteCleanPatients(Runnable complete) {
		SmartList<String> clean = new SmartList<>();

		ArrayList<ClinicalNode> all = ClinicalNode.loadAll();
		int dirtyCount = 0;
		for (int i = 0; i < all.size(); i++) {
			ClinicalNode patient = all.get(i);
			if (!patient.getDirty()) {
				clean.add(patient.getUniqueId());
			}
			else {
				dirtyCount++;
			}
		}

		RecordService service = RecordService.getInstance();
		int chunkSize = 0;
		service.deleteInBatches(clean, chunkSize);
		if (dirtyCount > 0) {
			String message = "{0} patients were not deleted as there is still data to be saved to the server.";
			Dialogs.showLegacyFormatted(message, new Object[]{dirtyCount}, "");
		}

		complete.run();
	}

	/**
	 * Loads the patient and leaves both the confirmation and the deletion to confirmDelete with
	 * the callback.
	 */
	public static void removePatient(String uid, Runnable complete) {
		ClinicalNode yPatient = ClinicalNode.loadByUid(uid);
		yPatient.confirmDelete(complete);
	}

	/**
	 * The record takes the action's tag as source, its due date as sort date, its uid as text and
	 * its description as comment. After sorting by performed date, the last perform gives the
	 * status and date and the one before it gives the default status. For example, with p1<p2<p3
	 * the status is p3's and the default p2's; with one perform yPrevious is -1, so no default is
	 * set; with none, all three stay unset.
	 */
	private static TermRecord buildAction(String aPatientUid, SmartList<ScoringGroupPerform> aPerforms, ScheduledObsAction aAction) {
		PxIdentifier yAction = aAction.getActionToPerform();
		TermRecord yResult = new TermRecord(yAction);
		yResult.ignoreValue(aPatientUid);
		yResult.setSortDate(aAction.getDueDate());

		// Sorts the caller's list in place.
		aPerforms.sortBy(ScoringGroupPerform.BY_PERFORMED_DATE);
		ScoringGroupPerform yLatest = aPerforms.peekLast();
		if (yLatest != null) {
			yResult.setStatus(yLatest.getResult());
			yResult.setDate(yLatest.getDtPerformed());
		}

		int yPrevious = aPerforms.size() - 2;
		if (yPrevious > -1) {
			yResult.setDefaultStatus(aPerforms.get(yPrevious).getResult());
		}

		yResult.setText(aAction.getUniqueId());
		yResult.setComment(aAction.getActionDescription());
		return yResult;
	}

	/**
	 * Removes, in place, every value whose start time fails isBetween for the bounds. It walks
	 * backwards so that removals do not skip entries.
	 */
	private static void filterByRange(SmartList<DateCodedValue> aItems, DateTime aStart, DateTime aEnd) {
		for (int i = aItems.size() - 1; i >= 0; i--) {
			DateCodedValue e = aItems.get(i);
			DateTime d = e.getStartTime();

			if (!d.isBetween(aStart, aEnd)) {
				aItems.remove(i);
			}
		}
	}

	/**
	 * Returns a new list holding only the performs done on or after the admission's admitted date,
	 * in their original order.
	 */
	private static SmartList<ScoringGroupPerform> filterByDate(SmartList<ScoringGroupPerform> yAll, ClinicalNode aPatient, HospitalAdmission2 aEvent) {
		DateTime yAdmitted = aEvent.getAdmittedDate();

		SmartList<ScoringGroupPerform> yResult = new SmartList<>();
		for (int i = 0; i < yAll.size(); i++) {
			ScoringGroupPerform p = yAll.get(i);

			DateTime yDate = p.getDtPerformed();
			if (yDate.isOnOrAfter(yAdmitted)) {
				yResult.add(p);
			}
		}

		return yResult;
	}

	/**
	 * Returns a new list without the performs whose result is skipped, keeping the original order.
	 */
	private static SmartList<ScoringGroupPerform> filterNonEmpty(SmartList<ScoringGroupPerform> yPerforms) {
		SmartList<ScoringGroupPerform> yResult = new SmartList<>();
		for (int i = 0; i < yPerforms.size(); i++) {
			ScoringGroupPerform p = yPerforms.get(i);

			if (!p.getResult().isSkipped()) {
				yResult.add(p);
			}
		}

		return yResult;
	}

	/**
	 * Matches the record's text against the uids of the active scheduled actions.
	 */
	public static ScheduledObsAction findScheduledAction(ClinicalNode aPatient, TermRecord aAction) {
		SmartList yActions = aPatient.getActiveScheduledActions();
		return (ScheduledObsAction) ClinicalEntity.findByUniqueId(aAction.getText(), yActions);
	}

	/**
	 * Reloads the patient, then returns to the home screen.
	 */
	public static void reloadPatient(boolean aPersist) {
		Runnable yCallback = new Runnable() {
			@Override
			public void run() {
				AppFacade.openHome();
			}
		};

		reloadThen(aPersist, yCallback);
	}

	/**
	 * On a background task, finishes editing, persisting when asked, and retrieves the patient
	 * again by uid. In the handler, a returned patient runs the callback. Failure shows a message
	 * and then either resets the app or clears the current patient and pops the screen.
	 */
	public static void reloadThen(final boolean persist, final Runnable handleRetrieved) {
		Provider<ConsultationLinkState> retrievePatient = new Provider<ConsultationLinkState>() {
			@Override
			public ConsultationLinkState get() {
				// The uid comes from finishEditing, which reads it before it may clear the current
				// patient.
				String patient = finishEditing(persist);
				return Session.retrieveWithOptions(patient, null, true);
			}
		};

		Consumer<ConsultationLinkState> onRetrieved = new Consumer<ConsultationLinkState>() {
			@Override
			public void accept(ConsultationLinkState aState) {
				Patient yPatient = aState.showWarningsAndGetPatient();
				if (yPatient != null) {
					handleRetrieved.run();
				}
				else {
					Dialogs.showLegacyTextOnly("There was a problem re-retrieving this patient record; check that you are online.");

					// On failure, the patient app resets the app. In the clinical app, the current
					// patient is cleared and the screen is popped.
					if (AppState.isPatientApp()) {
						AppFacade.reset();
					}
					else {
						Session.setCurrentPatient(null);
						ScreenRouter.popScreen();
					}
				}
			}
		};

		BackgroundTasks.execute(retrievePatient, onRetrieved, "Finish and re-retrieve patient from obs wrapper util");
	}

	/**
	 * Reads the uid and the pending-escalation state before persisting, so the offline warning
	 * reflects escalations that existed at save time. When saving in isBrigidMode, the foreground
	 * patient is unlinked and the current patient is cleared, so callers must use the returned
	 * uid.
	 */
	public static String finishEditing(boolean save) {
		Patient p = Session.getCurrentPatient();
		String uid = p.getUniqueId();

		boolean pending = hasPendingItems(p);
		Session.persistPatient(p, save);

		if (save && pending) {
			warnIfOffline();
		}

		if (save && AppState.isBrigidMode()) {
			Session.getForegroundPatient().doUnlink();
			Session.setCurrentPatient(null);
		}

		return uid;
	}

	/**
	 * Prefers the latest unlinked admission. Otherwise it takes the highest of the patient's
	 * hospital admissions by dateComparator.
	 */
	public static SortableItem findPrimaryEvent(ClinicalNode aPatient) {
		HospitalAdmission2 yAdmission = findLatestEvent(aPatient);
		if (yAdmission != null) {
			return yAdmission;
		}

		SmartList<HospitalAdmission> yEvents = aPatient.getHospitalAdmissions();
		return yEvents.maxBy(HospitalAdmission.dateComparator);
	}

	/**
	 * Loads the patients for the mode and keeps those whose surname field holds one of the
	 * location uids found from locationId, with children included according to the two flags.
	 */
	public static SmartList<PatientIdentity> findTemplatesFor(int mode, String locationId, boolean linked, boolean subwardSearch) {
		ArrayList<String> yUids = Location.getUniqueIdsWithChildren(locationId, linked, subwardSearch);

		ArrayList yPatients = RecordService.getInstance().loadPatientsFor(mode);
		SmartList<PatientIdentity> result = new SmartList<>();

		for (int i = 0; i < yPatients.size(); i++) {
			PatientIdentity r = (PatientIdentity) yPatients.get(i);
			if (yUids.contains(r.getPatientSurname())) {
				result.add(r);
			}
		}

		return result;
	}

	public static String getAllPatientsLabel() {
		return Localizer.translateSimple("All Patients");
	}

	/**
	 * Gathers the group's performs in the window, the scores from findCyclesBetween, the window
	 * diagnoses without a score as item rows, placeholders for rows with no perform, timeline
	 * schedules trimmed to the window, and derived value rows. The first list joins performs,
	 * placeholders and schedules; the second joins scores, filtered rows and derived rows.
	 */
	private static Pair<SmartList<TaskStatusProvider>, SmartList<RecordSectionProvider>> buildRecords(ClinicalNode patient, ScoringGroup group,
			Pair<DateTime, DateTime> range) {
		DateTime start = range.getFirst();
		DateTime end = range.getSecond();

		SmartList<ScoringGroupPerform> performs = group.getDiagnosesInRange(patient, start, end);

		// Build window events
		SmartList<DiagnosisScore> all = patient.findCyclesBetween(start, end, performs);
		SmartList<Diagnosis> window = ClinicalEntry.getItems(patient.getEvents(), start, end);

		SmartList<Binding> filtered = buildFilteredRows(patient, group, all, window);
		// Must follow buildFilteredRows, because groupByEvent sets the context of each of those
		// rows.
		SmartList<PlaceholderSession> derived = groupByEvent(filtered, performs);

		// build drawn schedule items
		SmartList<DateCodedValue> schedules = TimelineEvents.buildTimeline(patient, group);
		filterByRange(schedules, start, end);

		// NB not looking within window for derived values
		SmartList<ScoringGroupPerformItem> values = patient.getScoringGroupItems();
		// A value still yields rows only when its perform is among the windowed performs.
		SmartList<Binding> derivedValues = buildDerivedRows(performs, values, patient);

		SmartList<TaskStatusProvider> first = SmartList.concat(performs, derived, schedules);
		SmartList<RecordSectionProvider> second = SmartList.concat(all, filtered, derivedValues);
		return new Pair<>(first, second);
	}

	/**
	 * When events are preferred, findLatestWindow is asked with the primary item and the
	 * admissions. Otherwise the primary item's sort key is used. Either result is cast to
	 * DateTime.
	 */
	public static DateTime resolveDate(ClinicalNode aPatient, SortableItem yPrimary, boolean aPrefersEvents) {
		DateTime yTime;
		if (aPrefersEvents) {
			SmartList<HospitalAdmission> list = aPatient.getHospitalAdmissions();
			yTime = (DateTime) EscalationUtils.findLatestWindow(yPrimary, list);
		}
		else {
			yTime = (DateTime) yPrimary.getSortKey();
		}

		return yTime;
	}

	/**
	 * Sorts the returned list of unlinked admissions in place, then takes the last one, which is
	 * the latest by admitted date.
	 */
	public static HospitalAdmission2 findLatestEvent(ClinicalNode aPatient) {
		SmartList<HospitalAdmission2> unlinked = aPatient.getUnlinkedValues();
		unlinked.sortBy(ADMITTED_DATE_COMPARATOR);
		return unlinked.peekLast();
	}

	/**
	 * Creates an escalation with the cause for the current patient and builds its task. For
	 * "Action not required" it also records the staff id as action taker, the current user as
	 * recorder and the reason's uid. Nothing is added to the patient here.
	 */
	public static Pair<Escalation, ClinicalTask> createAction(
			String aDetails,
			String aActionType,
			PrunitChoice aReason,
			String aMessageTo,
			String aSendStaffId,
			ClinicalEntity aCause,
			ScheduledItem aScheduled,
			String aDescription) {
		ClinicalNode yPatientUid = Session.getCurrentPatient();
		Escalation yEsc = Escalation.create(yPatientUid.getUniqueId(), "");
		yEsc.setCause(aCause);

		if (aActionType.equals("Action not required")) {
			yEsc.setActionTakenStaff(ContextValue.ofUniqueId(aSendStaffId));
			yEsc.setActionTakenRecordedBy(ContextValue.ofCurrentUser());
			// The reason is read only for this action type.
			yEsc.setNoActionTakenReason(aReason.getUniqueId());
		}

		ClinicalTask yNote = Escalation.createEscalationTask(yEsc, aActionType, aDetails, aMessageTo, aSendStaffId, aCause, aScheduled, aDescription);
		return new Pair<>(yEsc, yNote);
	}

	/**
	 * A perform yields its diagnosis's event, and a placeholder yields its context cast to Event.
	 * Anything else returns null.
	 */
	private static Event getEventOf(TaskStatusProvider item) {
		if (item instanceof ScoringGroupPerform) {
			Diagnosis d = ((ScoringGroupPerform) item).getDiagnosis();
			if (d != null) {
				return d.getEvent();
			}
		}

		if (item instanceof PlaceholderSession) {
			return (Event) ((PlaceholderSession) item).getContext();
		}

		return null;
	}
}
