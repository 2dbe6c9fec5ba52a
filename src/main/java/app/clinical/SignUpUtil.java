/*
 * Helpers for patient sign-up: per-country citizen ID parsing and validation, agreement page URLs,
 * error-code messages, contact and password field checks, and a background save of accepted
 * agreements. Validators that return a String treat the empty string as "no error", while the
 * field validators also set errors on the fields they are given.
 */
package app.clinical;

public final class SignUpUtil implements LookupConstants
{
	public static void markAgreed(Patient patient)
	{
		// The patient is marked saved before its session is closed.
		patient.markSaved();
		Session.closePatient(patient);
	}

	/**
	 * Tries to extract the date of birth from the given citizen id.
	 *
	 * @param citizenId the citizen's citizen id
	 * @return the extracted date of birth, or null if couldn't extract
	 */
	public static DateTime dobFromCitizenId(String citizenId)
	{
		// Only the China and Malaysia environments can extract a date; every other environment
		// logs a warning and returns null.
		if (AppState.isChinaEnvironment())
		{
			return CitizenIdValidator.parseCitizenId(citizenId);
		}
		else if (AppState.isMalaysiaEnvironment())
		{
			return CitizenIdValidator.parseMyKadDob(citizenId);
		}
		Logger.logWarning("Invalid environment for generating date of birth from CitizenId");
		return null;
	}

	public static String getBrigidBaseUrl()
	{
		// The agreement location is URL-encoded before it is appended to the host and the Brigid
		// path.
		String encodedLocation = StringUtils.urlEncode(AppState.getAgreementLocation());
		return AppState.getHostUrl() + "/Clinical/Brigid/" + encodedLocation;
	}

	public static String getPrivacyPolicyUrl()
	{
		return getBrigidBaseUrl() + "/PrivacyPolicy.html";
	}

	public static String getTermsOfUseUrl()
	{
		return getBrigidBaseUrl() + "/TermsOfUse.html";
	}

	public static String getSignUpErrorMessage(final int errorCode)
	{
		// Codes 1 to 5, 7 and 8 map to fixed messages and 100 to 108 go to ErrorMessages; any
		// other code, 6 included, logs a warning and yields an empty string.
		switch (errorCode)
		{
			case 1:
				return Localizer.translateSimple("There was an error signing up. Please try again later.");
			case 2:
				return Localizer.translateSimple("The details you have entered do not match to an existing medical record. Please contact your healthcare provider.");
			case 3:
				return Localizer.translateSimple("That username has already been taken.");
			case 7:
				return Localizer.translateSimple("You have already signed up. Please use your existing login details.");
			case 5:
				return Localizer.translateSimple("You entered some invalid characters, your login details could not be saved. Please check your details and try again.");
			case 4:
				return Localizer.translateSimple("Incorrect provider ID!");
			case 8:
				return Localizer.translateSimple("You cannot sign up in-app as you do not meet the minimum age requirement. Please contact your health care provider.");
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
				return ErrorMessages.getErrorMessage(errorCode);
			default:
				Logger.logWarning("Unexpected errorCode [" + errorCode + "]");
				return "";
		}
	}

	public static String validateIdentifier(String identifier, DateTime dob, boolean isPassport)
	{
		if (isPassport)
		{
			// A passport number is checked only when isOnlineOrMyKad holds; otherwise any value
			// passes with an empty message.
			if (AccessRules.isOnlineOrMyKad() &&
					!CitizenIdValidator.isValidOldNric(identifier))
			{
				return Localizer.translateSimple("You must enter a valid Passport Number");
			}
			return "";
		}
		else
		{
			return validateIdNumber(identifier, dob);
		}
	}

	private static String getAiHealthBasePath()
	{
		// Returns only the path; the two AiHealth URL methods prepend the host.
		return "/Clinical/AiHealth/" + StringUtils.urlEncode(AppState.getAgreementLocation());
	}

	public static String getAiHealthPrivacyPolicyUrl()
	{
		return AppState.getHostUrl() + getAiHealthBasePath() + "/PrivacyPolicy.html";
	}

	public static String getAiHealthTermsUrl()
	{
		return AppState.getHostUrl() + getAiHealthBasePath() + "/TermsOfUse.html";
	}

	public static boolean isAgreed(Patient patient)
	{
		// A null patient counts as not agreed.
		if (patient == null)
		{
			return false;
		}
		return patient.isAgreementCurrent();
	}

	public static void saveAgreements(final Patient patient, final Runnable onSuccess)
	{
		// The request runs through BackgroundTasks and the response is handled in the consumer
		// below.
		BackgroundTasks.execute(new Provider<ServerResponse>()
		{
			@Override
			public ServerResponse get()
			{
				return ApiClient.send(new SaveAgreementsRequest(patient));
			}
		}, new Consumer<ServerResponse>()
		{
			@Override
			public void accept(ServerResponse response)
			{
				SaveAgreementsResponse saved = (SaveAgreementsResponse) response.getPayload();
				// Both an ok response and a status of 101 are needed; because isOk is tested
				// first, the payload status is read only for ok responses.
				if (response.isOk() &&
						saved.getStatus() == 101)
				{
					// The patient is marked agreed before onSuccess runs.
					markAgreed(patient);
					ThrowingSupplier.runIfPresent(onSuccess);
				}
				else
				{
					Dialogs.showLegacyTextOnly(
							"An error occurred while trying to accept the Terms of Use and Privacy Policy. " +
									"Please try again later.");
				}
			}
		}, "Save all agreements");
	}

	public static boolean validatePhone(FieldValidator<String> phone)
	{
		String value = phone.getValue();
		// A blank value passes here; whether contact details are required at all is decided in
		// validateContact.
		if (StringUtils.isBlank(value, false))
		{
			//Value is allowed to be empty at this point
			return true;
		}
		// The format check comes first, so a malformed number reports that error even when it is
		// also over the length limit.
		if (!StringUtils.isValidPhoneNumber(value))
		{
			//Malformed phone number
			phone.setError(Localizer.translateSimple("Invalid phone number"));
			return false;
		}
		if (value.length() > 100)
		{
			phone.setError(Localizer.formatArray("Cannot be longer than {0} digits", new Object[]{100}));
			return false;
		}
		return true;
	}

	public static boolean validateContact(FieldValidator<String> email, FieldValidator<String> mobile)
	{
		// isWebOnly and isAppOnly can't both be true; when both recorded flags have the same
		// value, neither applies and either contact is enough.
		boolean isWebOnly = AccessRules.hasRecordedReadings() &&
				!AccessRules.hasRecordedUnits();
		boolean isAppOnly = !AccessRules.hasRecordedReadings() &&
				AccessRules.hasRecordedUnits();
		//Ensure that email or phone have been entered
		String emailValue = email.getValue();
		String mobileValue = mobile.getValue();
		boolean emailIsEmpty = StringUtils.isBlank(emailValue, true);
		boolean mobileIsEmpty = StringUtils.isBlank(mobileValue, true);
		//Highlight specific error
		boolean isEmailValid = true;
		// Despite its name, isEmailValid tracks the overall result for both fields.
		if (isWebOnly &&
				emailIsEmpty)
		{
			email.setLocalisedError("You must enter an email address");
			isEmailValid = false;
		}
		if (isAppOnly &&
				mobileIsEmpty)
		{
			mobile.setLocalisedError("You must enter a mobile telephone number");
			isEmailValid = false;
		}
		//Highlight general error on both fields
		if (isEmailValid &&
				emailIsEmpty &&
				mobileIsEmpty)
		{
			email.setError(Localizer.translateSimple("You must enter an email address or a mobile telephone number"));
			mobile.setError(Localizer.translateSimple("You must enter a mobile telephone number or an email address"));
			isEmailValid = false;
		}
		//Highlight incorrectly formatted email
		if (!emailIsEmpty)
		{
			// The validation call is the left operand so it always runs and sets its field error,
			// even when the result is already false.
			isEmailValid = AccountRequests.validateEmail(email, false) &&
					isEmailValid;
		}
		//Highlight incorrect formatted phone
		if (!mobileIsEmpty)
		{
			isEmailValid = validatePhone(mobile) &&
					isEmailValid;
		}
		return isEmailValid;
	}

	public static String validateIdNumber(String idNumber, DateTime dob)
	{
		String message;
		// Checks depend on the environment: China and Malaysia use their own validators, Qatar
		// needs eleven digits, patient-id mode checks only for a blank value, and any other
		// setting needs ten digits.
		if (AppState.isChinaEnvironment())
		{
			int errorStatus = CitizenIdValidator.validateCitizenId(idNumber);
			message = CitizenIdValidator.citizenIdErrorMessage(errorStatus);
		}
		else if (AppState.isQatarEnvironment())
		{
			if (!CitizenIdValidator.isElevenDigitNumber(idNumber))
			{
				message = Localizer.translateSimple("You must enter a valid Citizen ID Number");
			}
			else
			{
				message = "";
			}
		}
		else if (AppState.isMalaysiaEnvironment())
		{
			// Only the Malaysia check uses the supplied date of birth.
			message = CitizenIdValidator.validateMyKad(idNumber, dob, "U");
		}
		else if (AccessRules.isPatientIdMode())
		{
			message = CitizenIdValidator.blankMessage(idNumber);
		}
		else
		{
			if (!CitizenIdValidator.isTenDigitNumber(idNumber))
			{
				message = Localizer.translateSimple("You must enter a valid NHS Number");
			}
			else
			{
				message = "";
			}
		}
		return message;
	}

	public static String validatePasswords(FieldValidator<String> password, FieldValidator<String> confirmPassword)
	{
		String pwdValue = password.getValue();
		String errorMessage = CredentialValidator.validatePassword(pwdValue);
		password.setError(errorMessage);
		String confirmPwdValue = confirmPassword.getValue();
		// The match check runs only when validatePassword returned null, so a weak password
		// reports its own error and the confirmation field is left untouched.
		if (errorMessage == null &&
				!pwdValue.equals(confirmPwdValue))
		{
			errorMessage = Localizer.translateSimple("The two passwords must match.");
			confirmPassword.setError(errorMessage);
		}
		// Returns the first error found, or null when both checks pass.
		return errorMessage;
	}
}
