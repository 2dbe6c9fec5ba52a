package app.clinical;

import java.io.File;
import java.util.Locale;

import px.mw.android.PxApplication;

/**
 * Session manager.
 */
public final class SessionManager {
    /**
     * Must be set through setPlatform before any method here is used; each one dereferences it
     * directly.
     */
    private static ViewSettings settings;

    /** Set while logout runs, until the screens are refreshed. */
    private static volatile boolean loggingOut = false;

    /**
	 * Clear.
	 * @param clearAuthentication Should we clear offline authentication?
	 * @param closeDialogs Should we close dialogs?
	 */
	public static void clearCaches(boolean clearAuthentication, boolean closeDialogs) {
		// Scheduled tasks and queued jobs are reset, and any reference database unpack is waited
		// for, before storage and caches are cleared.
		AppLogger.logInfo("Clearing PxTimer");
		TaskScheduler.reset();

		AppLogger.logInfo("Clearing JobQueue");
		JobQueue.reset();

		ReferenceDbUpdater.waitForUnpack();

		// Storage is reset while holding the event logger's lock, so it can't interleave with code
		// holding that lock.
		synchronized (EventLogger.getLock()) {
			if (clearAuthentication) {
				if (DatabaseService.getInstance().hasDatabases()) {
					//if DbSvc has been initialised
					AppLogger.logInfo("Database was already initted - clearing PxStorage");
					DatabaseService.resetAll();
					// The new storage starts with no listeners: the screens of the cleared session
					// stop listening, and the background patient listener joins the new storage.
					registerBackgroundPatientListener();
				}
			}
		}

		// clearAuthentication also controls storage, settings and reference caches. Context
		// caches, the key store, the patient cache and pending events are always cleared.
		if (clearAuthentication) {
			AppLogger.logInfo("Clearing PxAuthenticationCache");
			AppState.resetSettings();
		}

		AppLogger.testLocalFiles();

		AppLogger.logInfo("Clearing Context caches");
		clearContextCaches();

		AppLogger.logInfo("Clearing PxServerFactoryCache");
		AppState.resetKeyStore();

		if (clearAuthentication) {
			AppLogger.logInfo("Clearing PxReferenceCaches");
			clearReferenceCaches();
		}

		Session.clearCache();

		AppLogger.logInfo("Clearing PxKeyPressSaver events");
		EventLogger.clearPendingEvents();

		ClinicalEntity.clearOriginalIds();

		settings.reset();

		if (closeDialogs) {
			AppLogger.logInfo("Clearing dialog queues");
			DialogQueue.resetQueues();
		}

		ResettableValue.resetAll();
		PrunitChoice.resetCachingFlag();
		ClinicalTask.clearUpdateCountCache();

		// Ends by blanking the session start and marking the session inactive.
		resetSession();
	}

	private static void clearContextCaches() {
		AppState.resetUserSession();
		StorableCache.clearCache();
		AccessRight.clearCache();
		CodeMapping.clearCache();
		RefreshableRecord.clearCache();
		Template.invalidateCache();
		AlertTemplateLink.lockRegistry();
	}

	private static void clearReferenceCaches() {
		AppState.resetCache();
		ActionRule.clearCache();
		NumberValidator.clearCache();
		PrunitChoice.clearCache();
	}

	/**
	 * Run on UI Thread.
	 * @param queue Command queue.
	 */
	public static void runOnUiThread(final CommandQueue queue) {
		ThreadUtils.postToUiThread(
			new Runnable() {
				@Override
				public void run() {
					settings.setFilter(queue);
				}
			}
		);
	}

	/**
	 * Get product name.
	 * @return Product name.
	 */
	public static String getProductName() {
		return settings.getPlaceholder();
	}

	/**
	 * Get version.
	 * @return Version.
	 */
	public static String getVersion() {
		return settings.getFooterText();
	}

	/**
	 * Copyright notice
	 * @return Copyright message
	 */
	public static String getCopyrightNotice() {
		return Localizer.formatLongInContext(
			"Copyright \u00a9 {0} TPP Ltd.",
			"Param is the year",
			settings.getStyle().getYear()
		);
	}

	/**
	 * Get locale.
	 * @return Locale.
	 */
	public static Locale getLocale() {
		return settings.getLocale();
	}

	/**
	 * Select language.
	 * @param list Language options.
	 * @return Language
	 */
	public static String selectLanguage(SmartList<String> list) {
		// Device languages are tried in list order and the first usable one wins. "en" is taken at
		// once without a file check. Another language is used only if its translation file exists
		// and its first row has at least two values. Read errors are logged and the next language
		// is tried. For example, [fr, en] with no fr file gives "en".
		Logger.logAll("Device languages: ", SmartList.join(list, ", "));

		for (int i = 0; i < list.size(); i++) {
			String deviceLanguage = list.get(i);
			String language = Localization.findLanguage(deviceLanguage, AppState.getAgreementLocation());

			if (language != null) {
				if (language.equals("en")) {
					Logger.log("SystmOne langauge: en");
					return language;
				} else { // check that the translations load
					PlatformHelper helper = PlatformHelper.getInstance();
					String root = helper.getName();
					String name = TranslationTable.textTranslateKey(language);
					// The root and the file name are concatenated with no separator added.
					File f = new File(root + name);

					if (f.exists()) {
						try {
							CsvReader reader = CsvReader.openForReading(f, "UTF-16", false);
							try {
								SmartList<String> row = reader.readValidatedRow(true);

								int count = SmartList.sizeOf(row);
								if (count > 1) {
									Logger.log("SystmOne langauge: " + language);
									return language;
								} else {
									Logger.log("Not using " + f + " as first row has " + count + " elements");
								}
							} finally {
								reader.close();
							}
						} catch (Throwable th) {
							Logger.log("Had " + th.getClass() + " when reading " + f + ". Error: " + th.getMessage());
						}
					}
				}
			}
		}

		Logger.log("SystmOne langauge: en");
		return("en");
	}

	/**
	 * Get view settings
	 * @return View settings.
	 */
	public static ViewSettings getPlatform() {
		return settings;
	}

	/**
	 * Is it due now?
	 * @return If is due or not.
	 */
	public static boolean isDueNow() {
		DateTime lastSessionStart = AppState.getSettings().getLastSessionStart();
		// Due when the last session start is earlier than now. markDueNow sets it to now.
		return(lastSessionStart.isBefore(DateTime.now()));
	}

	/**
	 * Mark as due now.
	 */
	public static void markDueNow() {
		AppState.getSettings().setLastSessionStart(DateTime.now());
	}

	/**
	 * Log out.
	 */
	public static void logout() {
		loggingOut = true;
		BackgroundTasks.runAsyncWithTag(
			new Runnable() {
				@Override
				public void run() {
					AppLogger.logBanner("Logged out as [" + AppState.getUsername() + "]");
					Logger.log("Starting to check for running slow tasks");
					// Polls every 100 ms until no background task is busy. An interrupt is logged
					// and polling continues.
					while (BackgroundTasks.isBusy()) {
						try {
							Logger.log("Slow running tasks still running.");
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Logger.logError(e);
						}
					}
					Logger.log("Finished checking for running slow tasks");

					JobQueue.reset();
					ReferenceDbUpdater.waitForUnpack();
					// The UI refresh is given as the second runnable to runAsyncWithTag.
					ApiClient.sendIfOnline();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					loggingOut = false;
					AppFacade.refresh();
				}
			},
			Localizer.translateSimple("Logging out"),
			"Logging out"
		);
	}

	/**
	 * Is a logout in progress?
	 * @return If logging out.
	 */
	public static boolean isLoggingOut() {
		return loggingOut;
	}

	/**
	 * Is the session locked?
	 * @return If locked.
	 */
	public static boolean isLocked() {
		return AppState.getSettings().isLocked();
	}

	/**
	 * Lock the session; the lockout screen is shown until it is unlocked.
	 */
	public static void lock() {
		AppState.getSettings().setLocked(true);
	}

	/**
	 * Unlock the session and leave the lockout.
	 */
	public static void unlock() {
		AppState.getSettings().setLocked(false);
	}

	/**
	 * Start the update of the app from its store page.
	 * @param critical Is the update critical? The store performs either kind.
	 */
	public static void startUpdate(boolean critical) {
		AppLogger.logInfo("Starting update, critical = " + critical);
		PxApplication.openPlayStoreListing();
	}

	/**
	 * Starts background work.
	 */
	public static void startBackgroundWork() {
		NotificationDispatcher.replayPending();

		if (AppState.isPatientApp()) {
			FitnessPoller.getInstance().schedulePoll();
		}
	}

	/**
	 * Set expanded.
	 * @param b Is expanded?
	 */
	public static void setExpanded(boolean b) {
		settings.setExpanded(b);
	}

	/**
	 * Register background patient listener
	 */
	public static void registerBackgroundPatientListener() {
		if (AppState.isPatientApp()) {
			AppLogger.logInfo("Registering BackgroundPatientStorageListener");
			PatientUpdateListener.init();
		}
	}

	/**
	 * Set platform.
	 * @param p Platform.
	 */
	public static void setPlatform(ViewSettings p) {
		settings = p;
	}

	public static void init() {
		AppLogger.startLogSender();
		ClientMonitor.getInstance().start();

    	AppLogger.logInfo("Registering Core Jobs");
        JobQueueItem.registerAll();

        boolean international = AppState.isInternationalEnvironment();
    	AppLogger.logInfo("Setting XML parsing to UTC mode = " + international);
        ClinicalDateFormat.setUseUtcCalendar(international);
		if (AppState.isPatientApp()) {
			AppLogger.logInfo("Registering AuthenticationErrorHandlerPatient");
			LogonManager2.setStatusHandler(new LogonHandler());
		} else {
			AppLogger.logInfo("Registering AuthenticationErrorHandlerClinician");
			LogonManager2.setStatusHandler(new LogonErrorHandler());
		}
		registerBackgroundPatientListener();

		AppState.updateCharset();

		// The ready flag is set from a pool thread, not the caller's.
		ThreadUtils.executeOnPool(
				new Runnable() {
					@Override
					public void run() {
						AppState.setReadyFlag(settings.isEditable());
					}
				}
		);
	}

	/**
	 * Is item visible?
	 * @param item Item.
	 * @return If item is visible or not.
	 */
	public static boolean isItemVisible(int item) {
		return(settings.isItemVisible(item));
	}

	/**
	 * Show update error.
	 */
	public static void showUpdateError() {
		String message = Localizer.formatObject(
			"There was an error updating {0}. Please open the app store and manually perform the update.",
			getVersion()
		);
		Dialogs.showLegacyDefault(message);
	}

	/**
	 * Reset session.
	 */
	public static void resetSession() {
		AppState.getSettings().setLastSessionStart(DateTime.blank());
		AppState.getSettings().setActive(false);
	}

    public static void updateReferenceDatabase() {
		Runnable update = new Runnable() {
			@Override
			public void run() {
				ReferenceDbUpdater.updateReferenceDb();
			}
		};

		Runnable postUpdate = new Runnable() {
			@Override
			public void run() {
				AppFacade.clearCachesForLogin();
			}
		};

		// 500 MB
		final long DBSize = 524288000L;
		if(AppState.isPatientApp()) {
			final long freeSpace = FileStore2.getInstance().getUsableSpace();
			// A negative value skips the check. Below the limit, the error is only logged, and
			// neither update nor postUpdate runs.
			if(freeSpace >= 0 && freeSpace < DBSize) {
				final String f = StringUtils.formatByteSize(freeSpace);
				final String r = StringUtils.formatByteSize(DBSize);
				ThreadUtils.executeOnPool(
					new Runnable() {
						@Override
						public void run() {
							String message = Localizer.formatTwoObjects(
								"Low device storage space: a minimum of {0} is required, there is {1} available.",
								r, f
							);
							AppLogger.logError(message);
						}
					}
				);
				return;
			}

			// Offline, postUpdate runs at once on the calling thread without waiting for the
			// update thread to finish.
			new Thread(update, "Update Reference DB").start();
			postUpdate.run();
		} else { //do the upgrade on a background thread
			// Online, both runnables are handed to BackgroundTasks.runAsync.
			BackgroundTasks.runAsync(update, postUpdate, "Update reference DB before login");
		}
    }
}
