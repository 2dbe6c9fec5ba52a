/*
 * Sends request models to the server one at a time and turns each XML reply into a ServerResponse
 * whose status callers read: 0 for a processed reply, 1 when offline or unsent. sendMessage builds
 * the request and splits off piggybacked cache items. It then routes the reply through the
 * kill-switch, software-out-of-date and error-code handlers before processReply reads it into the
 * model's reply handler. Each send that reaches the connection and is not killed ends in
 * applyOnlineState, which stamps contact time and, on a change, updates the stored online flag and
 * notifies listeners. API message IDs come from a counter on the device record, seeded from the
 * job queue and the server.
 */
package app.clinical;

import java.util.ArrayList;

public final class ApiClient
{
	/**
	 * Injected through setReplyHandler; isOnlineAndReady reads its count, so it must be set before
	 * that call.
	 */
	private static Countable replyHandler;

	// Handles SoftwareOutOfDate replies
	private static XmlSerializable softwareUpdateHandler;

	// Serialises the sending of messages
	private static Object sendLock = new Object();

	//Used when creating API message ID
	private static Object idLock = new Object();

	/**
	 * Private so the class stays a holder of static methods and is never instantiated.
	 */
	private ApiClient()
	{

	}

	/**
	 * Same as send: a non-forced send, so it is skipped while a permanent offline status is set.
	 */
	public static ServerResponse sendRequest(PatientRecordModel request)
	{
		return send(request);
	}

	/**
	 * Sends a logoff only when all three hold: online and ready, a stored username, and a
	 * non-empty current username; otherwise it does nothing.
	 */
	public static void sendIfOnline()
	{
		// Log the current user off if we're online and a user is set.
		boolean smartcard = !StringUtils.isNullOrEmpty(AppState.getUsername());
		if (ApiClient.isOnlineAndReady() && AppState.hasStoredUsername() && smartcard)
			ApiClient.send(new LogoffMessage());
	}

	/**
	 * Non-forced send: when the permanent offline status is non-zero, no request is made and
	 * status 1 comes back.
	 */
	public static ServerResponse send(PatientRecordModel patientRecordModel)
	{
		return sendMessage(patientRecordModel, /* mustSend= */ false);
	}

	/**
	 * mustSend lets a message go out even while the permanent offline status is non-zero.
	 */
	public static ServerResponse sendMessage(PatientRecordModel patientRecordModel, boolean mustSend)
	{
		int permanentOfflineStatus = AppState.getPermanentOfflineStatus();
		// Returns without touching the connection or the online state; the 200 ms pause happens
		// before the status-1 response is returned.
		if (permanentOfflineStatus != 0 && !mustSend)
		{
			ThreadUtils.sleep(200l);
			ServerResponse server = new ServerResponse();
			server.setStatus(1);
			return server;
		}

		// Holding sendLock across building, reply handling and applyOnlineState keeps one request
		// in flight at a time and applies online-state changes in send order.
		synchronized (sendLock)
		{
			// Captured before sending so applyOnlineState can tell whether this attempt changed
			// the online state.
			boolean isOnlineStart = AppState.getKeyStore().isOnline();

			// Create the conn used to talk to the server
			HttpConnector conn = FactoryHolder.createProduct();
			conn.setConnectTimeout(2000);
			conn.notifyProgress(60000);

			XmlTag replyXml = conn.buildRequest(new RequestParamsProvider(patientRecordModel));
			// Starts as "got a reply" and is passed to applyOnlineState as the new online state;
			// an unhandled error reply clears it so the device can go offline.
			boolean singletonObject = replyXml != null;

			ServerResponse rtnValue = new ServerResponse();
			// Default status; it stays 2 when a reply arrives but no branch overwrites it, e.g. a
			// changed model whose reply is an Error or fails validation.
			rtnValue.setStatus(2);

			if (replyXml == null)
			{
				rtnValue.setStatus(1);
			}
			else
			{
				// The reply is split into the message proper and piggybacked cache items; the
				// items are applied only after the message has been handled.
				Pair<XmlTag, XmlTag> splitXmlCache = MobileTimedCache.splitPiggyback(replyXml);

				XmlTag xmlReply = splitXmlCache.getFirst();
				XmlTag xmlCachedItems = splitXmlCache.getSecond();

				// check if we have to do some diagnostics
				reportStackTrace(xmlReply);

				String messageReceivedTag = xmlReply.getName();

				// After handleKillSwitch the exception leaves the method, so piggyback items are
				// not processed and the online state is not updated.
				if (messageReceivedTag.equals("KillSwitch"))
				{
					AppState.handleKillSwitch();
					throw new RuntimeException("Device killed.");
				}

				// Changed models skip software-out-of-date and error-code handling; their reply is
				// validated here and again inside processReply, both times with isOnSaveOfChanges
				// true, so invalid replies are logged but not reported.
				if (patientRecordModel.isChanged())
				{
					ReplyMessage replyHandler = patientRecordModel.getViewModel();

					if (!messageReceivedTag.equals("Error") && isValidReply(xmlReply, replyHandler, /* isOnSaveOfChanges= */true))
					{
						processReply(patientRecordModel, rtnValue, xmlReply, /* isOnSaveOfChanges= */true);
					}
				}
				else
				{
					// A SoftwareOutOfDate reply sets the permanent offline status and reaches the
					// caller as status 1.
					if (handleSoftwareOutOfDate(xmlReply, patientRecordModel, rtnValue))
					{
						rtnValue.setStatus(1);
					}
					else
					{
						switch (handleErrorReply(xmlReply, rtnValue))
						{
							case 1:
								break;
							case 2:
								// Unhandled error reply, treated as offline
								rtnValue.setStatus(1);
								singletonObject = false;
								break;
							case 0:
								// processReply returns false only when validation fails; the user
								// is then told and the status becomes 5.
								if (!processReply(patientRecordModel, rtnValue, xmlReply, /* isOnSaveOfChanges= */false))
								{
									String message = Localizer.translateSimple("Received an invalid reply from the server for the previous message. Please contact your local helpdesk.");
									if (AppState.getDeviceSettings().isPatientApp())
									{
										// Do not show a message with such details to patients
										message = Localizer.translateSimple("Sorry, there appears to be a problem connecting. Please try again later.");
									}
										// A stored notification is used when database 2 exists and
										// this is not the patient app; otherwise a dialog is
										// shown.
										if (DatabaseService.getInstance().hasDatabaseId(2) && !AppState.getDeviceSettings().isPatientApp())
									{
										Notification2 notification = Notification2.createNew();
										notification.setMessage(message);

										DatabaseService.getInstance().saveStorable(notification);
									}
									else
									{
										Dialogs.showLegacyText(message);
									}

									AppLogger.reportMessage("Received an invalid reply from the server. XML :" + xmlReply.getPathOf());
									rtnValue.setStatus(5);
								}
								break;
						}
					}
				}

				// any values that we've added via piggyback
				MobileTimedCache.processPiggyback(xmlCachedItems);
			}

			// Runs for a reply or a missing reply alike: a null reply or an unhandled error passes
			// false and can switch the device offline.
			applyOnlineState(isOnlineStart, singletonObject);

			return rtnValue;
		}
	}

	/**
	 * Sends a message on a background thread and passes the response to completionAction.
	 */
	public static void sendAsync(final PatientRecordModel patientRequest, Consumer<ServerResponse> completionAction, String loggingName)
	{
		Provider<ServerResponse> backgroundOperation = new Provider<ServerResponse>()
		{
			@Override
			public ServerResponse get()
			{
				return send(patientRequest);
			}
		};

		BackgroundTasks.execute(backgroundOperation, completionAction, loggingName);
	}

	/**
	 * Ready means not permanently offline, a reply-handler count other than exactly 1, and an
	 * online key store; the first two are checked before the stored flag.
	 */
	public static boolean isOnlineAndReady()
	{
		if (AppState.getPermanentOfflineStatus() != 0)
		{
			return false;
		}
		else if (replyHandler.getCount() == 1)
		{
			return false;
		}
		else
		{
			boolean b = AppState.getKeyStore().isOnline();
			return b;
		}
	}

	/**
	 * Each list is joined with CRLF into one dialog: warnings in a long message, then errors in a
	 * legacy dialog, so a reply carrying both shows two dialogs.
	 */
	private static void showWarningsAndErrors(XmlTag xmlReply)
	{
		SmartList<String> warningMessages = xmlReply.getValues("Warning");
		if (!SmartList.isNullOrEmpty(warningMessages))
		{
			Dialogs.showLongMessage(SmartList.join(warningMessages, "\r\n"));
		}

		SmartList<String> errorMessages = xmlReply.getValues("Error");
		if (!SmartList.isNullOrEmpty(errorMessages))
		{
			Dialogs.showLegacyDefault(SmartList.join(errorMessages, "\r\n"));
		}
	}

	/**
	 * Runs on every reply before any other handling. Only the presence of StackTraceReason
	 * triggers a report; for tag GetX with reason Timeout the text ends "function [GetX] Reason:
	 * Timeout", and a blank reason is appended unchanged.
	 */
	private static void reportStackTrace(XmlTag xmlReply)
	{
		String stackTraceReason = xmlReply.getAttribute("StackTraceReason", /* dfltValue= */null);
		if (stackTraceReason != null)
		{
			String stackTraceReasonMessage = !StringUtils.isNullOrWhiteSpace(stackTraceReason) ? " Reason: " + stackTraceReason : stackTraceReason;

			String messageReceivedTag = xmlReply.getName();
			String eventId = xmlReply.getAttribute("StackTraceEventId", "");
			String errorSpecificMessage = xmlReply.getAttribute("StackTraceExtraDetail", "");

			Throwable fakeException = new Throwable("Client asked to stack trace for function [" + messageReceivedTag + "]" + stackTraceReasonMessage);

			AppLogger.reportError(fakeException, /* showMessage= */true, errorSpecificMessage, /* dumpMessageQueue= */true, eventId);
		}
	}

	/**
	 * Checks the connection and updates the stored online state.
	 */
	public static void refreshOnlineState()
	{
		// Uses the same timeouts as sendMessage but only probes readiness, without taking
		// sendLock.
		HttpConnector connector = FactoryHolder.createProduct();
		connector.setConnectTimeout(2000);
		connector.notifyProgress(60000);
		boolean response = connector.isReady();

		// The stored flag is updated unless the probe succeeded while a permanent offline status
		// is set, so a reachable server does not switch a permanently offline device back online.
		boolean assumedOnline = response && AppState.getPermanentOfflineStatus() == 0;
		if (assumedOnline || !response)
		{
			// commitPending runs only when updateOnline's return value differs from the probe
			// result.
			if (AppState.getKeyStore().updateOnline(response) != response)
				commitPending();
		}
	}

	/**
	 * Passes the current stored state as the start, so true also stamps the contact time and any
	 * change notifies listeners.
	 */
	public static void setOnline(boolean online)
	{
		applyOnlineState(AppState.getKeyStore().isOnline(), online);
	}

	/**
	 * messageSent is the new online state; isOnlineStart is the state before the attempt.
	 */
	private static void applyOnlineState(boolean isOnlineStart, boolean messageSent)
	{
		if (messageSent)
		{
			DateTime now = DateTime.now();
			AppState.getKeyStore().setLastContactTime(now);
			if (DatabaseService.getInstance().hasDatabaseId(2))
			{
				Preference2 so1 = AppState.findOrCreateItem(12L);
				DateTime when = DateTime.today();
				DateTime storedDate = so1.getDateOrNull();
				// Saves the day stamp only when the stored date differs from today, so repeated
				// replies within one day write it once.
				if (storedDate == null || !storedDate.equals(when))
				{
					so1.setDate(when);
					AppState.saveItem(so1);
				}
			}
		}

		if (isOnlineStart != messageSent) // I.e. there's been a change.
		{
			// Going offline is always stored; going online is stored only when the permanent
			// offline status is 0, yet listeners are notified and the event logged either way.
			boolean assumedOnline = messageSent && AppState.getPermanentOfflineStatus() == 0;

			if (assumedOnline || !messageSent)
			{
				AppLogger.logInfo("Now online = " + messageSent);

				AppState.getKeyStore().setOnline(messageSent);
			}

			commitPending();

			EventLogger.logOnlineStatus(messageSent);
		}
	}

	public static void registerObserver(ConnectivityListener connectivityListener)
	{
		AppState.getKeyStore().addListener(connectivityListener);
	}

	public static ServerResponse sendLogin(String referenceNumber, String userName, String pin, boolean isFromPatientApp)
	{
		AuthenticateUserMessage authenticateMessage = new AuthenticateUserMessage(referenceNumber, userName, pin, isFromPatientApp);
		return ApiClient.send(authenticateMessage);
	}

	public static ServerResponse sendFor(SecureTextBuffer offlinePIN, boolean b)
	{
		AuthenticateUserMessage authenticateMessage = AuthenticateUserMessage.fromStored(offlinePIN, b);
		return ApiClient.send(authenticateMessage);
	}

	/**
	 * Probes only while the stored state is offline; when online it does nothing.
	 */
	public static void refreshIfOffline()
	{
		if (!AppState.getKeyStore().isOnline())
		{
			ApiClient.refreshOnlineState();
		}
	}

	/**
	 * Validation can be switched off in device settings. Otherwise the reply tag must start with
	 * the handler's tag name, so FooReply2 passes for FooReply, and the handler must accept the
	 * XML.
	 */
	private static boolean isValidReply(XmlTag xmlReply, ReplyMessage replyHandler, boolean isOnSaveOfChanges)
	{
		if (AppState.getDeviceSettings().isReplyValidationDisabled())
		{
			return true;
		}

		// Check if replyMessageTag is the same as what was returned by the server
		String replyTagFromReplyHandler = replyHandler.getTagName();
		String messageReceivedTag = xmlReply.getName();
		boolean messageReceivedTagCorrect = messageReceivedTag.startsWith(replyTagFromReplyHandler);

		if (!replyHandler.isValid(xmlReply) || !messageReceivedTagCorrect)
		{
			AppLogger.logInfo("Invalid reply from server. Tag from replyHandler: [" + replyTagFromReplyHandler + "]. Tag from xmlReply: [" + messageReceivedTag
					+ "]. Going to re-try with a new API message ID.");
			// For saves of changes, invalid replies are only logged and not reported.
			if (!isOnSaveOfChanges)
			{
				if (xmlReply != null)
				{
					AppLogger.logInfo("Full reply: " + xmlReply.getPathOf());
				}
				AppLogger.reportMessage("Invalid reply from server.");
			}
			return false;
		}
		return true;
	}

	public static ServerResponse sendDeviceRequest(String selectedStaffId, String selectedUnitId, boolean currentDeviceNotNew)
	{
		CompleteLogonRequest deviceServicesRequest = new CompleteLogonRequest(selectedStaffId, selectedUnitId, currentDeviceNotNew);
		deviceServicesRequest.setAppId(SessionManager.getProductName());
		return ApiClient.send(deviceServicesRequest);
	}

	public static String serialise(PatientRecordModel messageToSend)
	{
		return formatXml(messageToSend.getRecord());
	}

	public static String formatXml(XmlTag xmlData)
	{
		return FactoryProvider.getFactory().format(xmlData);
	}

	/**
	 * Returns the next ID, or -1 when initialisation fails or there is no device record. With a
	 * stored highest of 41 it returns 42 and stores 42; a failed save is reported but the ID is
	 * still returned. idLock stops two callers from getting the same number.
	 */
	public static long nextApiMessageId()
	{
		synchronized (idLock)
		{
			if (!AppState.getKeyStore().isApiMessageIdInitialised())
			{
				// Initialise the ID first if that hasn't been done yet.
				if (!ensureApiMessageIdInitialised())
					return -1;
			}

			DeviceRecord deviceRecord = DeviceRecord.getCurrent();
			long id;
			if (deviceRecord == null)
			{
				AppLogger.reportMessage("Null deviceApiMessageId, this should never happen.");
				id = -1;
			}
			else
			{
				id = deviceRecord.getDeviceHighestApiMessageId() + 1;
				deviceRecord.setDeviceHighestApiMessageId(id);
				if (!DatabaseService.getInstance().saveStorable(deviceRecord))
				{
					AppLogger.reportMessage("Error persisting API message ID, this will cause problems!");
				}
			}
			return id;
		}
	}

	public static ServerResponse sendById(String coordinatingUniqueId, String patientUniqueId)
	{
		return sendByUniqueId(coordinatingUniqueId, patientUniqueId, /* dataSource= */null);
	}

	public static ServerResponse sendByUniqueId(String coordinatingUniqueId, String patientUniqueId, String dataSource)
	{
		// An empty id is only reported; the request is still sent.
		if (StringUtils.isNullOrEmpty(coordinatingUniqueId))
		{
			AppLogger.reportMessage("Empty dataUniqueId");
		}
		GetBinaryDataRequest retrieveBinaryData = new GetBinaryDataRequest();
		retrieveBinaryData.setDataUniqueId(coordinatingUniqueId);
		retrieveBinaryData.setPatientUniqueId(patientUniqueId);
		retrieveBinaryData.setOrg(dataSource);
		return ApiClient.send(retrieveBinaryData);
	}

	public static XmlSerializable getSoftwareUpdateHandler()
	{
		return softwareUpdateHandler;
	}

	/**
	 * @param xmlTag
	 * @return 0 if the reply is not an error, 1 if the error was handled, 2 otherwise
	 */
	private static int handleErrorReply(XmlTag xmlTag, ServerResponse response)
	{
		// Any Error reply has its Code copied into the HTTP status before matching. Only codes
		// that set the status change it; 216, 218, 221 and 224 leave the caller's default.
		if (!xmlTag.getName().equals("Error"))
		{
			return 0;
		}

		// Get message and error code
		String errorMessage = xmlTag.getAttributeValue("Message");
		int errorCode = xmlTag.getInt("Code");

		// Assign the error code
		response.setHttpStatus(errorCode);

		// Switch on the error code and update the app state
		if (errorCode == 214)
		{
			response.setStatus(3);

			// Attempt an automatic re-logon
			if (AppState.getSettings().isLoggedOn())
			{
				// Only do this when we are logged on.
				SmartList<Job> jobs = new SmartList<Job>();
				// Queued only when logged on, with re-authentication ahead of completing logon.
				jobs.add(new AuthenticationTask(false));
				jobs.add(new CompleteLogonJob());
				JobQueue.getInstance().enqueueAll(jobs, true);
			}

			return 1;
		}
		else if (errorCode == 215)
		{
			// Only the complete-logon job is requeued here, without re-authenticating.
			response.setStatus(3);

			if (AppState.getSettings().isLoggedOn())
			{
				// Redo the logon
				JobQueue.getInstance().requeue(new CompleteLogonJob());
			}
			return 1;
		}
		else if (errorCode == 217)
		{
			if (AppState.getDeviceSettings().isPatientApp())
			{
				AppLogger.reportMessage("Tried to send an API message that was too long from the patient app."
						+ " We should find out how this is possible. The user has not been informed of this failure.");
			}

			Notification2 notification = Notification2.createNew();
			notification.setMessage("The previous message was too long for the server to handle. It will not be sent again.");
			DatabaseService.getInstance().saveStorable(notification);

			response.setStatus(2);
			return 1;
		}
		else if (errorCode == 218)
		{
			AppLogger.logInfo("Going offline as I've been asked to by the server");
			// A non-zero permanent offline status makes later non-forced sends return status 1
			// without a request.
			AppState.setPermanentOfflineStatus(3);
			return 1;
		}
		else if (errorCode == 219)
		{
			response.setStatus(0);

			Notification2 notification = Notification2.createNew();
			notification.setMessage("You are logged on as a super user. Super users cannot save patient data.");
			DatabaseService.getInstance().saveStorable(notification);
			return 1;
		}
		else if (errorCode == 216)
		{
			AppLogger.logInfo("Server is busy, will retry later");
			return 1;
		}
		else if (errorCode == 221)
		{
			AppLogger.logInfo("Going offline as I've tried to send a message with an expired password");
			AppState.setPermanentOfflineStatus(9);
			return 1;
		}
		else if (errorCode == 223)
		{
			AppLogger.logInfo("Patient has been merged");
			response.setStatus(4);
			// The server's message is passed on only in the patient app.
			if (AppState.isPatientApp())
				response.setMessage(errorMessage);
			return 1;
		}
		else if (errorCode == 501)
		{
			// This branch has no return, so after the message it drops to the generic log below
			// and returns 2, which the caller treats as offline.
			AppLogger.logInfo("Trying to use a version of mobile working that is too old.");
			String mobileWorkingIsOldOutput = Localizer.translateSimple("You are currently using an outdated installation of Mobile Working, you must download the latest installer from the Mobile Working page on TPP's website.");
			String outputMessage = AppState.getDeviceSettings().isPatientApp() ? Localizer.translateSimple("You are currently using an outdated installation of this app. Please install the latest update.")
					: mobileWorkingIsOldOutput;
			AppLogger.showMessage(outputMessage, 0);
		}
		else if (errorCode == 224)
		{
			AppLogger.logInfo("Current super user is at a different unit on SystmOne.");
			return 1;
		}
		else if (errorCode == 213)
		{
			// The log line is written only when the pending count is above zero; status 6 is set
			// either way.
			if (AppState.getPendingCount() > 0)
			{
				AppLogger.logInfo("Function not permitted for super user, this is most likely caused by your context changing units on SystmOne");
			}
			response.setStatus(6);
			return 1;
		}
		// Unmatched codes are logged with their message and returned as 2.
		AppLogger.logInfo("ERROR: " + errorCode + " - " + errorMessage);
		return 2;
	}

	/**
	 * @param patientRecordModel
	 * @param xmlReply
	 * @return false if the given reply message is invalid
	 */
	private static boolean processReply(PatientRecordModel patientRecordModel, ServerResponse response, XmlTag xmlReply, boolean isOnSaveOfChanges)
	{
		// Validates, syncs time and cache to ServerDate when present, then reads the reply into
		// the model's handler, shows warnings and errors, and sets status 0 with the handler as
		// payload.
		ReplyMessage replyHandler = patientRecordModel.getViewModel();

		try
		{
			if (!isValidReply(xmlReply, replyHandler, isOnSaveOfChanges))
			{
				return false;
			}

			// When the reply carries ServerDate, it is stored, pushed to the server clock and the
			// timed cache is refreshed before the handler reads the reply.
			DateTime serverDate = xmlReply.getDateTimeOrAttr("ServerDate", null);
			if (serverDate != null)
			{
				AppState.setKeyStoreKey(serverDate);
				ServerTimeClock serverClock = (ServerTimeClock) DateTime.getClock();
				if (serverClock != null)
					serverClock.setServerTime(serverDate);
				MobileTimedCache.refreshCache();
			}

			replyHandler.readXml(xmlReply);

			showWarningsAndErrors(xmlReply);
			response.setPayload(replyHandler);
			response.setStatus(0);
		}
		catch (Exception e)
		{
			// Some log output
			AppLogger.logInfo("Problem with message '" + xmlReply.getPathOf() + "'");
			// Exceptions from reading are logged, not rethrown; the method still returns true and
			// the status keeps the value it already had.
			AppLogger.logThrowable(e);
		}

		return true;
	}

	/**
	 * Ensures that the ApiMessageId has been initialised.
	 * 
	 * @return trueIfInitialised
	 */
	public static boolean ensureApiMessageIdInitialised()
	{
		// Returns false, with no change, until settings are initialised. It then takes the largest
		// of the device record's ID, the highest ID among queued items of type 36, and the
		// server's last ID. With device 10, queue 15 and server 12 it stores 15, so the next ID is
		// 16; when server and client are both -1 it stores 0, so the first ID is 1.
		if (!AppState.getSettings().isInitialised())
			return false;

		// get highest queued Id
		ArrayList qtItems = DatabaseService.getInstance().getAllOfType(36);
		int iQueuedItemsCount = qtItems.size();
		long lastApiMessageId = -1;
		for (int iQueuedItemsIndex = 0; iQueuedItemsIndex < iQueuedItemsCount; ++iQueuedItemsIndex)
		{
			JobQueueItem tempQm = (JobQueueItem) qtItems.get(iQueuedItemsIndex);
			long candidateId = tempQm.getApiMessageId();
			if (candidateId > lastApiMessageId)
				lastApiMessageId = candidateId;
		}

		DeviceRecord deviceRecord = DeviceRecord.getCurrent();
		// A new record starts at -1 so the queue and server values decide.
		if (deviceRecord == null)
		{
			AppLogger.logInfo("Creating pxHighestApiMessageId for first time initialisation");
			deviceRecord = new DeviceRecord();
			deviceRecord.setDeviceHighestApiMessageId(-1);
		}

		long apiMessageHighestOnClient = deviceRecord.getDeviceHighestApiMessageId();
		long apiMessageHighestOnClientAndQueue = Math.max(apiMessageHighestOnClient, lastApiMessageId);

		long lastApiMessageIdFromServer = AppState.getKeyStore().getLastApiMessageIdFromServer();

		if (lastApiMessageIdFromServer == -1 && apiMessageHighestOnClientAndQueue == -1)
		{
			apiMessageHighestOnClientAndQueue = 0;
			AppLogger.logInfo("I haven't received an Id from the server, nor do I have any messages queued on my client"
					+ " so I'm starting from ApiMessageId 1.");
		}
		else if (lastApiMessageIdFromServer > apiMessageHighestOnClientAndQueue)
		{
			AppLogger.logInfo("lastApiMessageIdFromServer = " + lastApiMessageIdFromServer + " and highestApiMessageIdOnClient = " + apiMessageHighestOnClientAndQueue + ", using lastApiMessageIdFromServer");
			apiMessageHighestOnClientAndQueue = lastApiMessageIdFromServer;
		}
		else
		{
			AppLogger.logInfo("highestApiMessageIdOnClient = " + apiMessageHighestOnClientAndQueue + " and lastApiMessageIdFromServer = " + lastApiMessageIdFromServer
					+ ", using highestApiMessageIdOnClient");
		}

		//We have now initialised the highest ApiMessageId from the server or from the queue, whichever is higher
		deviceRecord.setDeviceHighestApiMessageId(apiMessageHighestOnClientAndQueue);

		AppState.getKeyStore().setApiMessageIdInitialised(true);

		if (!DatabaseService.getInstance().saveStorable(deviceRecord))
		{
			AppLogger.reportMessage("Unable to save PxDeviceApiMessageId with id " + apiMessageHighestOnClientAndQueue);
			return false;
		}
		return true;
	}

	/**
	 * @return true if the stored review time is more than three days old
	 */
	public static boolean isReviewDue()
	{
		// Reads the same type-12 preference that applyOnlineState stamps with today's date on
		// replies. Returns true when more than three day units (86,400,000 ms each) have passed
		// since that stamp, and false when database 2, the item or its date is absent.
		if (DatabaseService.getInstance().hasDatabaseId(2))
		{
			Preference2 so1 = AppState.findItemByType(12L);
			if (so1 != null)
			{
				DateTime reviewTime = so1.getDate();
				DateTime now = DateTime.now();

				if (reviewTime == null)
				{
					return false;
				}
				else
				{
					long days = DateTime.unitsBetween(reviewTime, now, 86400000L); //diff in days
					if (days > 3L)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The caller sets status 1 when this returns true; softwareUpdateHandler must be set before
	 * such a reply arrives.
	 */
	private static boolean handleSoftwareOutOfDate(XmlTag xmlReply, PatientRecordModel patientRecordModel, ServerResponse serverResponse)
	{
		if (xmlReply.getName().equals("SoftwareOutOfDate"))
		{
			AppState.setPermanentOfflineStatus(4);
			softwareUpdateHandler.writeTo(xmlReply, patientRecordModel, serverResponse);
			return true;
		}
		return false;
	}

	public static void commitPending()
	{
		AppState.getKeyStore().notifyListeners();
	}

	public static void setReplyHandler(Countable replyHandler)
	{
		ApiClient.replyHandler = replyHandler;
	}

	public static void setSoftwareUpdateHandler(XmlSerializable softwareUpdateHandler)
	{
		ApiClient.softwareUpdateHandler = softwareUpdateHandler;
	}

	public static void removeObserver(ConnectivityListener connectivityListener)
	{
		AppState.getKeyStore().removeListener(connectivityListener);
	}

	public static ServerResponse sendBatch(SmartList<String> childIDs, DateTime last)
	{
		return ApiClient.send(new LastAuditSaveDateRequest(childIDs, last));
	}

	/**
	 * Returns null unless the reply status is 0 and the binary data reports ready; the payload is
	 * cast to GetBinaryDataReply.
	 */
	public static CachedData2 fetchAttachment(String _id)
	{
		ServerResponse serverResponse = ApiClient.sendById(/* coordinatingUniqueId= */_id, /* patientUniqueId= */null);

		CachedData2 attachment = null;
		if (serverResponse.getStatus() == 0)
		{
			GetBinaryDataReply retrieveBinaryDataReply = (GetBinaryDataReply) serverResponse.getPayload();
			if (retrieveBinaryDataReply.isDataReady())
				attachment = retrieveBinaryDataReply.sendUserImage(_id);
		}
		return attachment;
	}

	public static ServerResponse sendStatusRequest(String patientNumber)
	{
		return ApiClient.send(new PatientRetrieveRequest(patientNumber));
	}

	public static ServerResponse sendDiagnostics()
	{
		return ApiClient.send(new RetrieveRelationshipTypesRequest());
	}

	public static ServerResponse sendHeartbeat()
	{
		return ApiClient.send(new UserAccessRightsRequest());
	}

}
