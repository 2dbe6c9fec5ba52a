package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Static session state. The accessors for the current and background patient slots synchronize on
 * lock, and setCurrentPatient keeps currentPatientId and currentPatient in step.
 */
public final class Session
{
	private static String currentPatientId;
	private static Patient currentPatient;
	private static final Object lock = new Object();
	private static SmartList<ValueReceiver> listeners = new SmartList<ValueReceiver>();
	/**
	 * These are refreshed on every setCurrentPatient call. When a later call overwrites a set
	 * patient, it can log when and from where the previous one was set.
	 */
	private static Throwable currentPatientStack = null;
	private static DateTime currentPatientSetTime = null;
	private static Patient backgroundPatient = null;
	/**
	 * This placeholder stays until clearCache first runs. getBackgroundPatient logs it whenever
	 * the background slot is empty.
	 */
	private static String cacheClearedNote = "****Never cleared patient cache****";
	private static DateTime cacheClearedTime = DateTime.unset();
	private static StringPairListener recordHandler = null;
	
	/**
	 * Moves the background patient into the current patient slot,
	 * with the job queue held until the move is finished.
	 */
	@Deprecated
	public static Patient promoteBackgroundPatient()
	{
		JobQueue jq = JobQueue.getInstance();
		// The queue is adjusted before the lock is taken. The finally block resumes it on every
		// exit, including the early null return.
		jq.releaseIfCurrent(109);
		
		try
		{
			synchronized(lock)
			{
				// Get background patient
				ClinicalEntity background = getBackgroundPatient();
				if (background == null)
				{
					Logger.logWarning("Trying to move the background patient into the current slot, but there is no background patient.");
					return null;
				}
				
				String id = background.getUniqueId();
				
				// The current slot gets whatever findEntity returns for the background id, not the
				// background object itself. A null result clears the current slot.
				Patient result = (Patient)RecordService.getInstance().findEntity(0, id);
				setCurrentPatient(result);
				
				return result;
			}
		}
		finally
		{
			jq.resume();
		} 
	}

	@Deprecated
	public static String getBackgroundPatientId()
	{
		synchronized(lock)
		{
			ClinicalEntity background = backgroundPatient;
			return background == null ? null : background.getUniqueId();
		}
	}
	
	/**
	 * Get the current patient, or null if no patient is loaded.
	 */
	@Deprecated
	public static Patient getCurrentPatient()
	{
		synchronized(lock) { return currentPatient; }
	}

	/**
	 * Get the current patient ID, or null if no patient is loaded.
	 */
	@Deprecated
	public static String getCurrentPatientId()
	{
		synchronized(lock) { return currentPatientId; }
	}

	/**
	 * Returns true if the local patient currently equals the given patientId.
	 * 
	 */
	public static boolean isCurrentPatient(String patientId)
	{
		synchronized(lock)
		{ 
			String cpId = currentPatientId;
			// This is false when no patient is loaded, and false for a null patientId.
			return cpId != null && cpId.equals(patientId); 
		}
	}
	
	/**
	 * Logs the four scoring lists after each is passed through ClinicalEntity.filterSaved. It is
	 * called only when checkDiagnosisScores finds a DiagnosisScore with no target.
	 */
	private static void logUnpersistedScoringEntities(final Patient patient)
	{
		SmartList scoreSheets = patient.nameKeyProvider();
		SmartList scores = patient.getScoringGroupItems();
		SmartList<DiagnosisScore> riskItems = patient.getRiskItems();
		SmartList<Diagnosis> diagnoses = patient.getDiagnoses();
		
		scoreSheets = ClinicalEntity.filterSaved(scoreSheets);
		scores = ClinicalEntity.filterSaved(scores);
		riskItems = ClinicalEntity.filterSaved(riskItems);
		diagnoses = ClinicalEntity.filterSaved(diagnoses);
		
		Logger.log("Logging unpersisted scoring entities");
		Logger.log("ScoringGroupPerform: " + scoreSheets);
		Logger.log("ScoringGroupPerformItem: " + scores);
		Logger.log("DiagnosisScore: " + riskItems);
		Logger.log("Diagnosis: " + diagnoses);
	}

	public static void notifyListeners()
	{
		// Listeners run later on the UI thread, outside lock. They receive currentPatient as it is
		// when the runnable runs, not when it was posted.
		ThreadUtils.postToUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i = 0; i < listeners.size(); ++i)
					listeners.get(i).onValueChanged(currentPatient);
			}
		});
	}
	
	public static void cachePatient(String patientId)
	{
		DownloadPatientsTask task = new DownloadPatientsTask(patientId);
		JobQueue jobQueue = JobQueue.getInstance();
		// The job type and key must match those used by getCacheStatus and doRetrieve. Otherwise
		// duplicates are not detected, or queued jobs are not taken back off the queue.
		if(!jobQueue.hasJob(215, getCacheKey(patientId)))
			jobQueue.addJob(task);
	}
	
	/**
	 * Caches the given patients, using a cache date limit of five days.
	 * 
	 * If includeOnesInCache == true then patients that are already in the
	 * cache but out of date are queued for retrieval as well.
	 */
	public static void cachePatientIds(SmartList<String> patientIds, boolean includeOnesInCache)
	{
		cachePatientIdsUpTo(patientIds, includeOnesInCache, DateTime.daysRange(-5, Calendar.DATE));
	}

	/**
	 * Caches the given patients according to their cache status relative
	 * to 'cacheUpdateUntil'.
	 */
	public static void cachePatientIdsUpTo(SmartList<String> patientIds, boolean includeOnesInCache, DateTime cacheUpdateUntil)
	{
		SmartList<String> patientsToReTest = new SmartList<String>();

		for(int i = 0; i < patientIds.size(); ++i)
		{
			String patientId = patientIds.get(i);
			// Status 0 is skipped and 1 is queued on its own. Status 2 is collected into one
			// CachePatientsJob, but only when includeOnesInCache is set.
			int status = getCacheStatus(patientId, cacheUpdateUntil);
			
			if(status == 0)
			{
				// Ignore it
			}
			else if(status == 1)
			{
				cachePatient(patientId);
			}
			else if(status == 2)
			{
				if(includeOnesInCache)
					patientsToReTest.add(patientId);
			}
			else
			{
				Logger.logWarning("Unexpected cache patient status: " + status);
			}
		}

		// No job is queued for an empty batch.
		if(!patientsToReTest.isEmpty())
			queueRetrieval(patientsToReTest, cacheUpdateUntil);
	}
	
	/**
	 * Submits a job to the queue that caches the given patients.
	 */
	private static void queueRetrieval(SmartList<String> patientIds, DateTime cacheUpdateUntil)
	{
		CachePatientsJob job = new CachePatientsJob(patientIds, cacheUpdateUntil);

		JobQueue.getInstance().addJob(job);
	}

	private static void queueSyncRequest(Patient patient)
	{
		// Nothing is queued when sessions are disabled, when there is no case, when the case has
		// event 6, or when it lacks event 47.
		if(!AppState.getUserProfile().canUseOohFunctionality())
			return;
		
		OohCase oohCase = patient.getPatientSession();
		if (oohCase == null)
		{
			return;
		}
		else if (oohCase.hasEvent(6))
		{
			return;
		}
		else if (!oohCase.hasEvent(47))
		{
			return;
		}

		DateTime currentTime = DateTime.now();
		Event currentEvent = patient.getCurrentEvent();
		// With no current event the note is empty. persistPatient calls getCurrentEventOrCreate
		// before reaching this.
		String note = currentEvent != null ? patient.getEventNotes(currentEvent) : "";
		OohCaseEvent oohCaseEvent = OohCaseEvent.create(currentTime, 60L, note);
		OutOfHoursCaseUpdater caseUpdater = patient.getComponent(OutOfHoursCaseUpdater.class);
		caseUpdater.addPendingItem(oohCaseEvent);
	}
	
	public static void removeListener(ValueReceiver listener)
	{
		listeners.remove(listener);
	}

	public static void notifyHandler(Patient patient, String oldPatientId)
	{
		// deletePatient runs before the id is read. recordHandler must already be set through
		// setRecordHandler, as it is used without a null check.
		patient.deletePatient();
		
		String newPatientId = patient.getUniqueId();
		recordHandler.onValues(newPatientId, oldPatientId);
	}
	
	/**
	 * Attempt to retrieve the full patient record.
	 * <p>
	 * Adds any warnings and errors to the returned state. </p>
	 */
	public static ConsultationLinkState retrieve(String patientId, HashMap<String, Object> extraData, int retrievalType)
	{
		ConsultationLinkState state = doRetrieve(patientId, extraData, retrievalType);
		
		// Each step returns early when the state holds no patient, so a failed retrieval adds no
		// extra messages.
		registerAlternateIds(state);
		addUpdateWarning(state);
		addWarning(state);
		addMergeWarning(state);
		return state;
	}

	public static ConsultationLinkState retrieveWithOptions(String patientId, HashMap<String, Object> extraData, boolean setAsCurrent)
	{
		// true maps to type 1, which makes the patient current. false maps to type 0, which sets
		// neither slot. Type 2 (background) is reachable only through retrieve.
		return retrieve(patientId, extraData, setAsCurrent ? 1 : 0);
	}

	/**
	 * Download the patient in the background, then run onSuccess on the UI thread if a patient was retrieved.
	 */
	public static void retrieveThenRun(final String patientId, final Runnable onSuccess)
	{
		BackgroundTasks.execute(new Provider<ConsultationLinkState>()
		{
			@Override
			public ConsultationLinkState get()
			{
				return retrieveWithOptions(patientId, null, true);
			}
		}, new Consumer<ConsultationLinkState>()
		{
			@Override
			public void accept(ConsultationLinkState result)
			{
				// onSuccess runs only when a patient came back. Otherwise a fixed offline hint is
				// shown.
				if(result.showWarningsAndGetPatient() != null)
				{
					// Execute code using this patient.
					onSuccess.run();
				}
				else
				{
					Dialogs.showLegacyTextOnly("There was a problem re-retrieving this patient record; check that you are online.");
				}
			}
		}, "Retrieve patient from PxDataPatient");
	}

	/**
	 * Download the patient in the way that fits the current mode.
	 * 
	 */
	public static void retrieveForCurrentMode(String patientId)
	{
		if(AppState.isPatientApp())
		{
			// This is only applicable for accessing patients from the home screen during edge cases and shouldn't be nessecary in patient mode.
			Logger.logWarning("Cannot use this in patient mode - why are you trying to retrieve a patient?");
			return;
		}
		else if(BackgroundTasks.isProgressTaskRunning())
		{
			// A patient cannot be downloaded again while a task is already on the go.
			return;
		}
	
		// The flag chooses the retrieval path. Both run asynchronously, so this returns before the
		// patient is loaded.
		if(AppState.hasFlag("eObsEnabled"))
			ObservationUtil.retrievePatient(patientId);
		else
			retrieveForHomeScreen(patientId);
	}

/**
 * Download patient from where the data is controlled, eg the home screen.
 */
public static void retrieveForHomeScreen(final String patientId)
{
	BackgroundTasks.execute(new Provider<ConsultationLinkState>()
	{
		@Override
		public ConsultationLinkState get()
		{
				return retrieveWithOptions(patientId, null, true);
		}
	}, new Consumer<ConsultationLinkState>()
	{
		@Override
		public void accept(ConsultationLinkState result)
		{
			// With no patient, the generic failure dialog appears only when the state carries no
			// issues of its own.
			if(result.showErrorsAndGetPatient() != null)
				MedicalRecordScreen.openAtNavigationId(52);
			else if(!result.hasIssues())
				Dialogs.showLegacyTextOnly("Failed to retrieve patient, check you are online.");
		}
	}, "Retrieve patient from clinician app home screen");
}
	
	/**
	 * Get background patient if it matches, otherwise call RecordService
	 * to retrieve patient.
	 */
	public static Patient getPatientById(String patientId)
	{
		Patient patient;

		// Probable background patient with matching id.
		if(backgroundPatient != null && patientId.equals(getBackgroundPatientId()))
		{
			patient = backgroundPatient;
		}
		else // Patient from ID.
		{
			patient = (Patient)RecordService.getInstance().findEntity(0, patientId);
		}
		
		return patient;
	}

	public static void loadBackgroundPatient(String patientId)
	{
		setBackgroundPatient(getPatientById(patientId));
	}

	/** Retrieve the patient synchronously and collect errors and warnings in the result. */
	private static ConsultationLinkState doRetrieve(String patientId, HashMap<String, Object> extraData, int retrievalType)
	{
		ConsultationLinkState result = new ConsultationLinkState();
		
		// Without the access right, the state is returned with an error and no patient. Patient
		// app mode also reports the attempt.
		if (!AccessRight.canRetrievePatientRecords())
		{
			if(AppState.getDeviceSettings().isPatientAppMode())
			{
				result.addError(Localizer.translateSimple("Failed to update from the server."));
				AppLogger.reportMessage("Trying to retrieve patient ID " + patientId + " in patient app, but don't have the access right. This shouldn't happen.");
				return result;
			}
			
			result.addError(Localizer.translateSimple("You do not have the access right to retrieve patients."));
			return result;
		}
		
		// An empty id returns a state with no patient and no error.
		if(StringUtils.isEmpty(patientId))
		{
			AppLogger.reportMessage("Trying to retrieve a patient with an empty/null id:" + patientId);
			return result; //Can't retrieve a patient with an empty id.
		}

		JobQueue jobQueue = JobQueue.getInstance();
		try
		{
			// The finally block pairs this with resume, so the queue is resumed even on the early
			// returns for ended care.
			jobQueue.signalAll();
			
			// Take any queued caching job for this patient off the queue
			SmartList<Job> jobsStolen = jobQueue.removeMatchingJobs(
				215, 
				Session.getCacheKey(patientId));
			
			// Cancel queued saves for this patient when online
			RecordFilter2 saveJobFilter = SaveEntityJob.jobUniqueIdFilter(patientId);
			// canStop stays true only when online and every queued save for this patient was
			// cancelled. The server status check depends on it.
			boolean canStop =  ApiClient.isOnlineAndReady();
			if(canStop)
				canStop = JobQueue.cancelAll(jobQueue, jobQueue.findJobs(saveJobFilter));
			
			Boolean existingPatientFlag = RecordService.getInstance()
				.getEntityFlag(0, patientId);
			// if no flag, assume ok
			boolean okToCheckUpState = 
				existingPatientFlag == null || existingPatientFlag.booleanValue();
			
			Patient patient = null;
			boolean doDirectLookup = true;
			
			// The server is asked only when saves were cancelled, the client is still online, the
			// flag is false, and the id does not start with "UNSAVED_".
			if(canStop
				&& ApiClient.isOnlineAndReady()
				&& !okToCheckUpState
				&& !patientId.startsWith("UNSAVED_"))
			{
				RemovePatientJob.cancelForPatient(patientId);
				
				// and find out what the correct record state is
				ServerResponse response = 
					ApiClient.sendStatusRequest(patientId);
				
				int status = response.getStatus();
				
				// With status 0, patient status 101 takes the server's patient. Any other status
				// records the payload's error message.
				if(status == 0)
				{
					PatientRetrieval patientRetrieval = 
						(PatientRetrieval)response.getPayload();
	
					int patientStatus = patientRetrieval.getStatus();
					if(patientStatus == 101)
					{
						patient = patientRetrieval.getPatient();
						result.setPatient(patient);
						
						patient.markAsFromServer(true);
						
						Patient.refreshPatient(patient);
					}
					else
					{
						result.addError(patientRetrieval.getErrorMessage());
						result.setPatient(null);
					}

					// Only patient status 107 falls through to the local lookup. Its error message
					// stays on the state even if a local record is then found.
					if(patientStatus == 107)
						doDirectLookup = true;
					else
						doDirectLookup = false;
				}
				else if(status == 4)
				{
					// the patient has been merged
					String newId = response.getMessage();
					// The local record is re-keyed to newId. Because doDirectLookup is still true,
					// the lookup below then uses newId.
					if(!StringUtils.isNullOrEmpty(newId))
					{
						// this lookup is for the old id
						patient = (Patient)RecordService.getInstance()
							.findEntity(0,patientId);		
						// so move that to the new id		
						RecordService.getInstance().updateStorable(patient, newId);
						// then proceed to look it up with the new id
						patientId = newId;
					}
					else
					{
						// no new id given
						patient = (Patient)RecordService.getInstance()
							.findEntity(0,patientId);
						result.setPatient(patient);
						
						String message;
						// The wording depends on whether a local copy exists. In the patient app,
						// both are replaced by the reinstall message.
						if(patient != null)
						{
							message = "The patient has been merged."
								+ "<BR>" 
								+ "You should re-enter any unsaved data onto SystmOne then delete the patient from this device.";
						}
						else
						{
							message = "The patient has been merged.";
						}
		  		
						result.addWarning(
							AppState.isPatientApp() ? 
								getReinstallMessage()
								: message);
						
						doDirectLookup = false;
					}
				}
			}
			
			if(doDirectLookup)
			{
				patient = (Patient)RecordService.getInstance()
					.findEntity(0,patientId);		
				result.setPatient(patient);
			}
			
			// When nothing was found, the caching jobs taken off the queue are put back. When a
			// patient was found, they stay removed.
			if(patient == null)
			{
				addAllToSession(jobQueue, jobsStolen);
			}
			else
			{
				DateTime nowCarEndDate = patient.getCareEndDate();
				
				// Any care end date other than the empty date ends retrieval with an error and no
				// patient. Neither slot is set.
				if(!nowCarEndDate.equals(DateTime.getEmptyDate()))
				{
					result.setPatient(null);
					
					if(AppState.getDeviceSettings().isPatientAppMode())
					{
						result.addError("An error occurred while updating from the server.");
						AppLogger.reportMessage("Trying to retrieve patient with ID " + patientId + " in the patient app, but their NowCar has ended. This shouldn't happen. NowCarEndDate = " + nowCarEndDate);
						return result;
					}
					else
					{
						result.addError("The patient's care has ended here.");
						return result;
					}
				}
		
				// Offline, the last-activity time is stamped and saved before the patient is used.
				if (PatientRetrieval.isOffline())
				{
					patient.setDtLastActivity(DateTime.now());
					RecordService.getInstance().saveStorable(patient);
				}
				
				patient.putExtraData(extraData);
				
				patient.rebuildFilters();
				
				// Type 1 sets the current patient and records an audit entry. Type 2 sets only the
				// background patient. Type 0 sets neither.
				if(retrievalType == 1)
				{
					setCurrentPatient(patient);
					AuditPatientActionJob.submitAuditJob(patientId, "Retrieve", patient.getSummaryText());
					EventLogger.logPatientRetrieve(patientId);
				}
				else if(retrievalType == 2)
				{
					setBackgroundPatient(patient);
				}
			}
		}
		finally
		{
			jobQueue.resume();
		}

		return result;
	}

	private static void addAllToSession(JobQueue jobQueue,
		SmartList<Job> jobsStolen)
	{
		// put the removed jobs back on the queue
		for(int i = 0, count = jobsStolen.size(); i < count; ++i)
		{
			// Jobs are re-added in the order they were removed.
			jobQueue.addJob(jobsStolen.get(i));
		}
	}

	/**
	 * Returns false if any pending check fails.
	 */
	private static boolean processPendingChecks(Patient patient, boolean save)
	{
		ArrayList fbChecks = patient.getPendingChecks();
		// The loop works on a copy, so removing passed entries from fbChecks does not shift the
		// indices being iterated.
		SmartList<EncounterCondition> list = new SmartList<EncounterCondition>(fbChecks);
		for(int i = 0, count = list.size(); i < count; ++i)
		{
			EncounterCondition ec = list.get(i);
			// It stops at the first failing check. Entries that already passed are removed for
			// good, while the failing one and later ones stay pending.
			if(!ec.evaluate(save, patient))
				return false;
			fbChecks.remove(ec);
		}
		return true;
	}

	/**
	 * Like savePatientThenRun, except onFinish is run directly rather than through runWhenLoaded.
	 * Null callbacks are skipped.
	 */
	public static void savePatientWithFallback(
		final Patient patient, final boolean isFinish,
		final Runnable onFinish, final Runnable onFailure)
	{
		Provider<Boolean> saveTask = new Provider<Boolean>(){
			@Override
			public Boolean get()
			{
				return persistPatient(patient, isFinish);
			}
		};
		Consumer<Boolean> onSavedConsumer = new Consumer<Boolean>()
		{
			@Override
			public void accept(final Boolean isSaved)
			{
				AppLogger.logInfo("*** PATIENT SAVED ***");
				// persistPatient returns a primitive, so the boxed value here is never null.
				if(isSaved)
				{
					if(onFinish != null)
						onFinish.run();
				}
				else
				{
					if (onFailure != null)
					{
						onFailure.run();
					}
				}
			}
		};
    	ThreadUtils.postToUiThread(new Runnable() {
    		@Override
    		public void run() {
    			BackgroundTasks.execute(saveTask, onSavedConsumer, "Finish patients, then do Protocols");
    		}
    	});
	}

	private static void validateScores(Patient patient)
	{
		checkDiagnosisScores(patient);
	}

	/**
	 * Returns true if the save was successful.
	 */
	private static boolean canSave(Patient patient)
	{
		// Returns false without the access right (a dialog is shown) or when the dirty flag is
		// set. Only otherwise does SaveEntityJob.save decide the result.
		if(!AccessRight.canSavePatientRecords())
		{
			Logger.log("Failing patient save as user doesn't have the access right to save patients." );
			Dialogs.showLegacyShort("You do not have the user access right to save patients, so none of the data recorded in this session will be saved.");
			return false;
		}
		
		if(patient.isDirtyFlag())
		{
			Logger.logWarning("Trying to save a patient but it's in read-only mode.");
			return false;
		}
		
		return SaveEntityJob.save(patient);
	}

	public static void setRecordHandler(StringPairListener listener)
	{
		recordHandler = listener;
	}

	/**
	 * Sets the background patient.
	 */
	public static void setBackgroundPatient(Patient patient)
	{
		synchronized(lock)
		{
			Patient orig = backgroundPatient;
			
			// Setting the same instance again is a no-op, and listeners are not notified.
			if(patient == orig)
				return; 
			
			backgroundPatient = patient;
			if(patient != null)
			{
				patient.markAsCurrent(true);
			}

			PatientUpdateListener.getInstance().notifyListeners();

			// The previous patient is unlinked only under this flag, and only after the slot
			// already holds the new one.
			if (ClientProperties.isFlagSet(FeatureFlag.FIX_MISSING_UNLINK_PATIENT_AIRMID))
			{
				if(orig != null)
					orig.unlink();
			}
		}
	}

	/**
	 * Set (or clear) the current patient.
	 * 
	 * Reports a message if a patient is already set.
	 */
	public static void setCurrentPatient(Patient patient)
	{
		synchronized(lock)
		{
			String newPatientId = null;
			if(patient != null)
				newPatientId = patient.getUniqueId();
			
			// Only a non-null id replacing another non-null id is reported. Clearing the slot, or
			// filling an empty one, is silent.
			if(currentPatientId != null && newPatientId != null)
			{
				AppLogger.logInfo("Current Patient was previously set at : "
					+ currentPatientSetTime.format()
					+ ". Stack for when the current patient was set follows:");
				AppLogger.logThrowableWithSend(currentPatientStack, false);
				AppLogger.reportMessage("Setting current patient to " + newPatientId
					+ " but it is already set to " + currentPatientId);
				
			}
			
			currentPatientId = newPatientId;
			
			currentPatient = patient;
			
			
			// Stack and time are refreshed even when clearing. Whenever an id is set,
			// currentPatientSetTime is therefore non-null.
			currentPatientStack = new Throwable();
			currentPatientSetTime = DateTime.now();
			
			notifyListeners();
		}	
	}
	
	public static void addListener(ValueReceiver listener)
	{
		listeners.add(listener);
	}

	public static boolean canPersist()
	{
		// Returns false in brigid mode. persistPatient then keeps a finished patient current and
		// linked.
		return !AppState.isBrigidMode();
	}

	private static void checkDiagnosisScores(final Patient patient)
    {
        // Log DiagnosisScores that point at non-existent Diagnoses
        try
        {
            SmartList<DiagnosisScore> diagnosisScores = patient.getRiskItems();
            diagnosisScores = ClinicalEntity.filterSaved(diagnosisScores);
            if(SmartList.isNullOrEmpty(diagnosisScores))
            	return;

			boolean hasProblem = false;
            for(int i = 0; i < diagnosisScores.size(); ++i)
            {
            	DiagnosisScore riskItem = diagnosisScores.get(i);
            	ClinicalEntity target = riskItem.resolveTarget();
            	if(target == null)
            	{
            		hasProblem = true;
            		// The first DiagnosisScore with no target is enough to log all four lists
            		// once.
            		break;
            	}
            }
            if(hasProblem)
            {
            	logUnpersistedScoringEntities(patient);
            	Logger.logWarning("Found DiagnosisScore pointing at non-existent Diagnosis");
            }

        }
        catch(Throwable e)
        {
            Logger.logErrorWithMessage(e,
                "Failed to check for DiagnosisScores which point at non-existent Diagnoses");
        }
    }

	/**
	 * Unlinks the patient unless it is the background patient.
	 */
	public static void releasePatient(Patient patient)
	{
		// This is a reference comparison against the background slot, read without lock.
		if(patient != backgroundPatient)
		{
			patient.doUnlink();
		}
	}

	/**
	 * For each care plan with more than one matching schedule, finishes
	 * and marks as redundant every schedule other than the first one.
	 */
	public static void removeDuplicateEntries(Patient patient)
	{
		try
		{
			ArrayList<?> carePlans = patient.getCarePlans();
			for(int i = 0; i < carePlans.size(); i++)
			{
				CarePlan cp = (CarePlan)carePlans.get(i);
				ArrayList<?> schedules = cp.getMatchingSchedules();
				int count = schedules.size();
				if(count > 1)
				{
					// Schedules are compared to the first schedule with equals. If none is equal,
					// every matching schedule is finished and marked redundant.
					CarePlanSchedule master = cp.getFirstSchedule();
					for(int k = 0; k < count; k++)
					{
						CarePlanSchedule schedule = (CarePlanSchedule)schedules.get(k);

						if(!schedule.equals(master))
						{
							schedule.setDtFinish(DateTime.now());
							schedule.markDirtyForSave();						
						}
					}
				}		
			}
		}
		catch(Throwable e)
		{
			// Failures are logged and swallowed so persistPatient carries on to the pending
			// checks.
			AppLogger.logThrowable(e);
		}
	}

	/**
	 * Return the new ID of the patient from the response, and in the patient
	 * app move the patient record to that ID.
	 */
	public static String handleMergeResult(ServerResponse response,
			String patientId)
	{
		String newId = response.getMessage();
		
		// In the clinical app, only the new id is returned. In the patient app, the record is
		// re-keyed, reloaded under newId and saved as a finish.
		if(AppState.isPatientApp() 
			&& !StringUtils.isNullOrEmpty(newId))
		{
			// look up the record under the old id
			Patient patient = 
				(Patient)RecordService.getInstance()
					.findEntity(0,patientId);		

			// move it to the new id
			RecordService.getInstance().updateStorable(patient, newId);
			
			patient = 
				(Patient)RecordService.getInstance()
					.findEntity(0,newId);
			// then set that to the background
			setBackgroundPatient(patient);
			
			// setBackgroundPatient must come first, because promoteBackgroundPatient reads the
			// background slot.
			persistPatient(promoteBackgroundPatient(), true);
		}
		
		return newId;
	}
	
	private static void addUpdateWarning(ConsultationLinkState state)
	{
		Patient patient = state.getPatient();
		if(patient == null)
			return;
		
		// The "only up to date" notice is added as an error, and only when the patient is neither
		// dirty nor saving.
		if(!patient.isDirtyOrSaving())
		{
			String message = Localizer.formatObject(
				"The patient record is only up to date as of {0}", 
				DateTime.formatDate(patient.getDtCached()));
			state.addError(message);
		}
	}
	
	public static void addWarning(ConsultationLinkState state)
	{
		Patient patient = state.getPatient();
		if(patient == null)
			return;
		
		String patientLockWarning = patient.getPatientLockWarning();
		if(!StringUtils.isNullOrEmpty(patientLockWarning))
			state.addError(patientLockWarning);
	}
	
	private static void addMergeWarning(ConsultationLinkState state)
	{
		Patient patient = state.getPatient();
		if(patient == null)
			return;
		
		ArrayList<?> tasks = patient.getTasks2();

		int taskCount = tasks.size();
		for(int i = 0; i < taskCount; i++)
		{
			ClinicalTask task = (ClinicalTask)tasks.get(i);

			// Only the first task of type 74 that is neither complete nor deleted triggers the
			// message, because of the break below.
			if(task.getTaskTypeId() != 74L)
				continue;
	
			if(task.isComplete() || task.isMarkedDeleted())
				continue;
	
			if(AppState.getDeviceSettings().isPatientAppMode())
			{
				// Patient app shouldn't see scary merge warnings, but there's nothing we can do here to fix it.
				String message = "Patient with ID " + patient.getUniqueId() 
					+ " is being retrieved in the patient app "
					+ "but is due to be merged. Entered data will be lost if not uploaded before the merge happens, "
					+ "but just allowing the user to continue rather than confusing them with an error message.";
				AppLogger.logInfo(message);
			}
			else
			{
				String message = Localizer.translateSimple(
						"The patient record is due to be merged. You should make sure that you have uploaded any unsaved data " +
						"and deleted the downloaded record before the merge takes place.  See the 'Patient record due to be merged' " +
						"task for more information. \n(You may need to use SystmOne on a Windows PC to access the task)");
				
				state.addWarning(message);
			}
			
			break;
		}
	}
	
	public static void clearCache()
	{
		// getBackgroundPatient logs this stack and time when it later finds the slot empty.
		cacheClearedNote = AppLogger.currentStackDescription();
		cacheClearedTime = DateTime.now();

		AppLogger.logInfo("Clearing patient cache. Current patient: " + currentPatientId + ", background patient: " + Session.getBackgroundPatientId());

		Session.setCurrentPatient(null);
		
		if(backgroundPatient != null)
			backgroundPatient.unlink();
		
		setBackgroundPatient(null);
		
	}
	
	public static void closePatient(Patient patient)
	{
        // The record is stored before the current slot is cleared.
        RecordService.getInstance().saveStorable(patient);
        
        setCurrentPatient(null);
	}

	private static void registerAlternateIds(ConsultationLinkState state)
	{
		Patient patient = state.getPatient();
		
		if(patient == null)
			return;
		
		// read codes of the patient's diagnoses
		HashSet<String> mayBeDifferent = new ExtendedHashSet<String>();

		ArrayList<?> diagnoses = patient.getDiagnoses();
		int max = diagnoses.size();
		for(int i = 0; i < max; i++)
		{
			String code = ((Diagnosis)diagnoses.get(i)).getReadCode();
			if(!StringUtils.isEmpty(code))
			{
				mayBeDifferent.add(code);
			}
		}
		
		ReadCode.resolveCodes(mayBeDifferent);
	}

	
	public static String getReinstallMessage()
	{
		Logger.logWarning("Told the user to reinstall the app. This should only happen if their GP record has been merged lots of times.");
		return Localizer.translate("There has been an error with your record and you will no longer be able to upload data. Please uninstall and reinstall this app");
	}
	
	/**
	 * Save patient in a background task, and run result handlers in UI thread.
	 * 
	 * @param patient
	 * @param isFinish
	 */

	public static void savePatient(Patient patient, boolean isFinish)
	{
		savePatientThen(patient, isFinish, null);
	}
	
	public static void savePatientThen(Patient patient, boolean isFinish, Runnable onSaved)
	{
		// The same runnable serves as both success and failure handler, so onSaved runs whichever
		// way the save goes.
		savePatientThenRun(patient, isFinish, onSaved, onSaved);
	}
	
	public static void savePatientThenRun(final Patient patient, final boolean isFinish, final Runnable onSuccess, final Runnable onFailure)
	{
    	final String savePatientThenProtocolTask = "Finish patients, then do Protocols";
		
		Provider<Boolean> saveTask = new Provider<Boolean>()
		{
			@Override
			public Boolean get()
			{
				return persistPatient(patient, isFinish);
			}
		};
		
		Consumer<Boolean> onSavedConsumer = new Consumer<Boolean>()
		{
			@Override
			public void accept(final Boolean isSaved)
			{
				AppLogger.logInfo("*** PATIENT SAVED ***");
				if(isSaved)
				{
					patient.runWhenLoaded(onSuccess);
				}
				else
				{
					if(onFailure != null)
					{
						onFailure.run();
					}
				}
			}
		};
		
		Runnable executionTask = new Runnable(){
			@Override
			public void run() {
				BackgroundTasks.execute(saveTask, onSavedConsumer, savePatientThenProtocolTask);
			}
		};
		
		// Posting to the UI thread means the background task is started from there, whatever
		// thread called this.
		ThreadUtils.postToUiThread(executionTask);
	}

	/**
	 * Saves (isFinish true) or discards (isFinish false) the patient in the
	 * current thread. Returns true on success.
	 * 
	 * @param patient
	 * @param isFinish
	 */
	public static boolean persistPatient(Patient patient, boolean isFinish)
	{
		// When finishing, the current event must exist before queueSyncRequest reads its notes.
		// Validation and duplicate removal happen before the pending checks.
		if(isFinish)
			patient.getCurrentEventOrCreate();
		
		if(isFinish)
			queueSyncRequest(patient);
		
		if(isFinish)
		{
			validateScores(patient);
			removeDuplicateEntries(patient);
		}

		// A failed check returns false before any save, audit or clearing of the current patient.
		boolean cancelled = !processPendingChecks(patient, isFinish);
		if(cancelled)
			return false;

		boolean saved = true;
		// A discard skips canSave and counts as saved once the pending checks pass.
		if(isFinish)
			saved = canSave(patient);

		if(saved)
		{
			String patientId = patient.getUniqueId();
			
			// Audit and event logging happen only when this patient is the current one.
			if(isCurrentPatient(patientId))
			{
				AuditPatientActionJob.submitAuditJob(patientId, isFinish ? "Save" : "Discard", patient.getSummaryText());
				
				if(isFinish)
					EventLogger.logPatientSave(patientId);
				else
					EventLogger.logPatientDiscard(patientId);
	
				AppState.removeItemByType(21L);
			}

			
			// A discard always clears the current slot. A finish clears it only when canPersist is
			// true.
			if(!isFinish || canPersist())
				setCurrentPatient(null);
			
			// Unlinking is skipped when accessibility is enabled, even if the current slot was
			// cleared.
			if(!AppState.isAccessibilityEnabled() && (!isFinish || canPersist()))
				patient.doUnlink();
			
			// delete patients marked for deletion when discarding
			if(!isFinish && patient.isMarkedForDeletion())
				patient.deleteAndRun(null); 
		}
		
		return saved;
	}

	public static String getViewingMessage()
	{
		if(!AppState.isPatientApp())
			return null;
		
		String currentPatientName = AppState.getPatientName();
		
		// This local variable shadows the field. It is null online, when there is no background
		// patient, or when its id equals AppState.getPatientName().
		Patient backgroundPatient = getBackgroundPatientRaw();
		if(backgroundPatient == null)
		{
			return null;
		}
		else
		{
			String backgroundPatientName = backgroundPatient.getUniqueId();
		
			if(backgroundPatientName.equals(currentPatientName))
				return null;

			return Localizer.formatObject("Viewing {0}'s record", backgroundPatient.getFirstName());
		}
	}
	
	public static String getCacheKey(String patientId)
	{
		// For example, id "123" gives "CACHE_PATIENT_123".
		return "CACHE_PATIENT_" + patientId;
	}

	/**
	 * @returns 0 if the patient should be ignored (empty id, already queued or dirty)
	 * @returns 1 if the patient is not in cache or its cache date is not before cacheUpdateUntil
	 * @returns 2 if the patient's cache date is before cacheUpdateUntil
	 */
	private static int getCacheStatus(String patientId, DateTime cacheUpdateUntil)
	{
		if(StringUtils.isEmpty(patientId))
			return 0;
		
		JobQueue jobQueue = JobQueue.getInstance();
		
		if(jobQueue.hasJob(215, Session.getCacheKey(patientId)))
			return 0;

		// The patient loaded for the check is released in finally unless it is the background
		// patient.
		Patient p = Session.getPatientById(patientId);
		if(p == null)
			return 1;

		try
		{
			if(p.getDirty())
				return 0;
			
			if(p.getDtCached().isBefore(cacheUpdateUntil))
				return 2;
			else
				return 1;
		}
		finally
		{
			Session.releasePatient(p);
		}
	}

	public static boolean isCacheEnabled()
    {
        return true;
    }

	/**
	 * Get the 'current' patient appropriate for the current mode of operation.
	 * In the patient app the background patient is moved into the current slot.
	 */
	public static Patient getActivePatient()
			{
		// In the patient app, each call moves the background patient into the current slot and
		// adjusts the job queue.
		if(AppState.isPatientApp())
			return promoteBackgroundPatient();
		else
		return getCurrentPatient();
			}

	/**
	 * Return the visible patient for the current mode of operation.
	 */
	public static Patient getForegroundPatient()
	{
		// Unlike getDisplayedPatient, this logs the last cache clear when there is no background
		// patient in the patient app.
		if(AppState.isPatientApp())
			return getBackgroundPatient();
		else
			return getCurrentPatient();
		}

	/** Get a patient appropriate for whatever mode we're in. */
	public static Patient getDisplayedPatient()
	{
		if(AppState.isPatientApp())
			return getBackgroundPatientRaw();
		else
			return getCurrentPatient();
	}

	/**
	 * Returns the background patient, logging when the cache was last
	 * cleared if there is none.
	 * 
	 * @deprecated 
	 */
	@Deprecated
	public static Patient getBackgroundPatient()
	{
		synchronized (lock)
		{
			if(backgroundPatient == null)
			{
				// Logs when and from where clearCache last ran, or the placeholder if it never
				// has.
				Logger.log("Background patient is unexpectedly null. Cache was last cleared at " + cacheClearedTime.format() + " with the following stack:");
				Logger.log(cacheClearedNote);
				Logger.logWarning("");
			}
			
			return backgroundPatient;
		}
	}
	
	/** 
	 * Try not to use this.
	 * @deprecated
	 */
	@Deprecated
	public static Patient getBackgroundPatientRaw()
	{
		synchronized (lock)
		{
			return backgroundPatient;
		}
	}
}
