/*
 * Answers yes-or-no questions about what the running app may show or do. Each answer is worked out
 * on demand from AppState: the current environment, the user profile, the device settings and the
 * client feature flags. The class keeps no state of its own, so each result reflects the state at
 * the moment of the call. Many public names reduce to the same environment test; for example, six
 * differently named "online" checks are each just the China environment test. isValidIdentifier
 * and patientIdLabel choose their behaviour by testing environments in a fixed order.
 */
package app.clinical;

/**
 * Centralizes standalone access rule expressions.
 */
public final class AccessRules
{
	public static boolean isClinicianMode()
	{
		return AppState.isMalaysiaEnvironment();
	}

	public static boolean isNotDemoMode()
	{
		return !AppState.isChinaEnvironment();
	}

	private static boolean isMyKadMode()
	{
		return AppState.isMalaysiaEnvironment();
	}

	public static boolean isGpMode()
	{
		return AppState.isUkEnvironment();
	}

	public static boolean isBespokeOrGp()
	{
		// True for a UK environment that is not the demo environment, or for the environment named
		// "bespoke" whatever the UK test says.
		return (AppState.isUkEnvironment() && !AppState.isDemoEnvironment()) || AppState.isEnvironment("bespoke");
	}

	private static boolean isGpSystem()
	{
		return AppState.isUkEnvironment();
	}

	private static boolean isReadCodeSystem()
	{
		return AppState.isQatarEnvironment();
	}

	public static boolean isNotProfileLocked()
	{
		return !AppState.getUserProfile().isProfileLocked();
	}

	public static boolean isOnlineDemo()
	{
		return AppState.isChinaEnvironment();
	}

	public static boolean isPatientIdMode()
	{
		return AppState.isGlobalEnvironment();
	}

	public static boolean isOnlineOrMyKad()
	{
		return (AppState.isChinaEnvironment() || AppState.isMalaysiaEnvironment());
	}

	public static boolean showPatientIdLabel()
	{
		// True for exactly the environments in which patientIdLabel returns something other than
		// the default "NHS number" label.
		return AppState.isChinaEnvironment() || AppState.isQatarEnvironment() || AppState.isMalaysiaEnvironment() || isPatientIdMode() || AppState.isSaudiEnvironment();
	}

	public static boolean isOnlineOrMyKadMode()
	{
		return AppState.isChinaEnvironment() || AppState.isMalaysiaEnvironment();
	}

	public static boolean hasRecordedReadings()
	{
		// A negative count means the count is unknown. In that case a UK environment or
		// coder mode counts as having readings.
		int readingCount = AppState.getDeviceSettings().getReadingCount();
		if(readingCount < 0)
		{
			return AppState.isUkEnvironment() || AppState.isCoderMode();
		}
		else
		{
			return readingCount > 0;
		}
	}

	public static boolean hasRecordedUnits()
	{
		// A negative count means the count is unknown. Unlike hasRecordedReadings, an unknown
		// count here counts as having units except in a UK environment or coder mode. A count of
		// zero gives false.
		int unitCount = AppState.getDeviceSettings().getUnitCount();
		if(unitCount < 0)
		{
			return !(AppState.isUkEnvironment() || AppState.isCoderMode());
		}
		else
		{
			return unitCount > 0;
		}
	}

	/**
	 * Gets a localized string to describe the type of patient ID used in this environment.
	 */
	public static String patientIdLabel()
	{
		// The tests run in order and the first match wins. For example, Qatar gets "Citizen ID"
		// before the patient-id-mode or Saudi tests are reached, and anything unmatched falls
		// through to "NHS number".
		if(AppState.isChinaEnvironment() || AppState.isQatarEnvironment())
			return Localizer.translateSimple("Citizen ID");

		if(AppState.isMalaysiaEnvironment())
			return Localizer.translateSimple("MyKad ID");
		if(isPatientIdMode())
			return Localizer.translateSimple("Unique Patient ID");
		if(AppState.isSaudiEnvironment())
			return Localizer.translateSimple("Patient ID/Iqama number");

		return Localizer.translateSimple("NHS number");
	}

	public static boolean hasSpecialAccount()
	{
		// Dev environments always have the special account. In the demo environment it depends on
		// the background patient, and in every other environment it is false.
		if(AppState.isDevEnvironment())
			return true;

		if(AppState.isDemoEnvironment())
		{
			// Spaces are removed before comparing, so a number stored with grouping spaces still
			// matches the fixed list.
			String backgroundId = Session.getBackgroundPatient().getNhsNumber().replaceAll(" ", "");
			return (backgroundId.equals("2365225632") || backgroundId.equals("7731551377") || backgroundId.equals("9089779809"));
		}
		return false;
	}

	public static boolean isPasswordProtected()
	{
		return AppState.isPatientApp();
	}

	public static boolean isValidIdentifier(String id)
	{
		// The checks run in a fixed order and the first that applies chooses the format. So a UK
		// environment uses the ten-digit test even when the user profile is a general practice. If
		// no case applies, the identifier is rejected.
		if(isGpSystem())
		{
			return CitizenIdValidator.isTenDigitNumber(id);
		}

		if(hasGpSettings())
		{
			return CitizenIdValidator.isValidCitizenId(id);
		}

		if(isReadCodeSystem())
		{
			return CitizenIdValidator.isElevenDigitNumber(id);
		}

		if(isMyKadMode())
		{
			// validateMyKad returns an error message, so a null or empty result means the
			// identifier passed.
			return StringUtils.isNullOrEmpty(CitizenIdValidator.validateMyKad(id, null, null));
		}

		if(isOfflineSetup())
		{
			return CitizenIdValidator.isOtherIdFormat(id);
		}
		
		return false;
	}

	public static boolean isOnlineUser()
	{
		return AppState.isChinaEnvironment();
	}

	public static boolean canRegisterWithCode()
	{
		return ClientProperties.isFlagSet(FeatureFlag.AIRMID_ALLOW_REGISTRATION_WITH_CODE) || ClientProperties.isFlagSet(FeatureFlag.AIRMID_ALLOW_REGISTRATION_WITHOUT_CODE);
	}

	public static boolean isNotOnline()
	{
		return !AppState.isChinaEnvironment();
	}

	public static boolean isOnlineOrHasPin()
	{
		return AppState.isChinaEnvironment() || AppState.isCoderMode();
	}

	public static boolean isOnlineSession()
	{
		return AppState.isChinaEnvironment();
	}

	public static boolean isNotMyKad()
	{
		return !AppState.isMalaysiaEnvironment();
	}

	public static boolean isOfflineEditable()
	{
		return !AppState.isChinaEnvironment() && !AppState.isCmrEnvironment();
	}

	public static boolean isOnlineAccount()
	{
		return AppState.isChinaEnvironment();
	}

	public static boolean isOnlineNotDemo()
	{
		// Requires both the patient app and the China environment.
		return AppState.isPatientApp() && AppState.isChinaEnvironment();
	}

	public static boolean isNotOfflineSetup()
	{
		return !AppState.isCmrEnvironment();
	}

	public static boolean isNotOnlineOrOffline()
	{
		return !AppState.isChinaEnvironment() && !AppState.isCmrEnvironment();
	}

	public static boolean alwaysTrue()
	{
		return true;
	}

	public static boolean hasDemoFeature()
	{
		return AppState.isPatientApp();
	}

	public static boolean hasLocalStore()
	{
		return AppState.isBrigidMode();
	}
    
    private static boolean isOfflineSetup()
    {
        return AppState.isCmrEnvironment();
	}

	public static boolean isOnlineLogin()
	{
		return AppState.isChinaEnvironment();
	}

	public static boolean showTrendArrows()
	{
		return isGpSystem();
	}

	/**
	 * The MyKad card holds a patient's allergies only.
	 */
	public static boolean isAllergyOnly()
	{
		return isMyKadMode();
	}

	public static boolean hasGpSettings()
	{
		return AppState.getUserProfile().isGeneralPractice();
	}
    
    public static boolean isOnlineMode()
    {
		return AppState.isChinaEnvironment();
    }

}
