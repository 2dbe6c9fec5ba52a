/*
 * Checks and parses national ID numbers and returns localized error messages. Citizen IDs of 18 or
 * 15 characters are validated by length and digits, with an optional X check character on the
 * longer form, and yield a date of birth starting at offset 6. MyKad numbers have 12 digits that
 * start with the birth date as YYMMDD and end with a digit whose parity must match the gender.
 * validateCitizenId returns a numeric code that citizenIdErrorMessage turns into text, while
 * validateMyKad returns the message itself, or "" when valid.
 */
package app.clinical;

public class CitizenIdValidator {
	/**
	 * The date slice taken from an ID is as long as these patterns, so changing either date format
	 * changes which characters are parsed.
	 */
	private static final String newIdDatePattern = DateTime.longDateFormat().toPattern();
	private static final String oldIdDatePattern = DateTime.shortDateFormat().toPattern();

	public static DateTime parseCitizenId(String idNumber) {
		DateTime dob = null;
		// Any length other than 18 or 15, or a non-numeric date slice, leaves the result null.
		if (idNumber.length() == 18) {
			String dateStr = idNumber.substring(6, 6 + newIdDatePattern.length());
			if (StringUtils.isNumeric(dateStr)) {
				dob = DateTime.parseLongDate(dateStr);
			}
		} else if (idNumber.length() == 15) {
			String dateStr = idNumber.substring(6, 6 + oldIdDatePattern.length());
			if (StringUtils.isNumeric(dateStr)) {
				dob = DateTime.parseShortDate(dateStr);
			}
		}
		return dob;
	}

	public static DateTime parseMyKadDob(String
																			 idNumber) { // IdNumber must have already validated as a MyKad
		DateTime dob = null;
		// Other lengths or a non-numeric prefix give null; for "900115..." the slice is "900115".
		if (idNumber.length() == 12) {
			String dateStr = idNumber.substring(0, 6);
			if (StringUtils.isNumeric(dateStr)) {
				dob = DateTime.parseShortDate(dateStr); // Dates are stored as YYMMDD
			}
		}
		return dob;
	}

	/**
	 * Maps validateCitizenId codes to text: 0 gives "", and any code with no branch gives the
	 * generic format message.
	 */
	public static String citizenIdErrorMessage(int value) {
		if (value == 1) {
			return Localizer.formatTwoInts("The citizen ID must be either {0} or {1} characters long.", 18, 15);
		} else if (value == 2) {
			return Localizer.formatInt("The citizen ID must contain the date of birth of the patient starting after the first {0} digits.", 6);
		} else if (value == 3) {
			return Localizer.translateSimple("The citizen ID must be numeric.");
		} else if (value == 4) {
			return Localizer.translateSimple("The checkdigit of the citizen ID is incorrect.");
		} else if (value == 5) {
			return Localizer.translateSimple("The citizen ID number does not match the gender of the patient.");
		} else if (value == 6) {
			return Localizer.translateSimple("The citizen ID number cannot contain spaces.");
		} else if (value == 0) {
			return ""; // Valid -> no error
		}

		return Localizer.translateSimple("The format of the citizen ID number that you have entered is invalid.");
	}

	/**
	 * Codes 1 to 5 match those used by validateMyKad; any other code is reported and gives "".
	 */
	public static String myKadErrorMessage(int value) {
		if (value == 1) {
			return Localizer.formatInt("The MyKad ID number must be {0} digits long.", 12);
		} else if (value == 3) {
			return Localizer.translateSimple("The MyKad ID number must begin with the date of birth of the patient in YYMMDD format.");
		} else if (value == 2) {
			return Localizer.translateSimple("The format of the MyKad ID number is invalid.");
		} else if (value == 4) {
			return Localizer.translateSimple("The MyKad ID number must be numeric.");
		} else if (value == 5) {
			return Localizer.translateSimple("The MyKad ID number does not match the gender of the patient.");
		} else {
			ErrorReporter.report("Unexpected failure type : " + value);
		}
		return "";
	}

	/**
	 * Genders "I" and "U" are never checked; otherwise the last digit's parity decides, so an ID
	 * ending in 7 with gender "F" gives the mismatch message. The ID is expected to be numeric
	 * already.
	 */
	private static String genderMismatchError(String idNumber, String gender) {
		if (!gender.equals("I") && !gender.equals("U")) {
			String lastDigit = StringUtils.safeSubstring(idNumber, idNumber.length() - 1, idNumber.length());
			int keyNumber = Short.parseShort(lastDigit);
			int remainder = keyNumber % 2; // Remainder = 0 for female and 1 for male.
			if ((remainder == 1 && gender.equals("F")) || (remainder == 0 && gender.equals("M"))) {
				return myKadErrorMessage(5);
			}
		}
		return "";
	}

	/**
	 * Is string only one character, either an X or a number?
	 */
	private static boolean isCheckChar(String checkChar) {
		if (checkChar.length() != 1) {
			return false;
		}
		try {
			// Any single digit passes here; a sign character alone throws and so falls through to
			// the X test.
			Integer.valueOf(checkChar); // Try to parse int. An exception if this is not a number.
			return true;
		} catch (NumberFormatException e) { // Are we X?
			return checkChar.equalsIgnoreCase("X");
		}
	}

	/**
	 * Returns true if the citizen ID has a valid length and is numeric,
	 * apart from an optional X as the last character of an 18 character ID.
	 */
	public static boolean isValidCitizenId(String idNumber) {
		return validateCitizenId(idNumber) == 0;
	}

	/**
	 * Accepts only exactly ten ASCII digits; null and blank input give false.
	 */
	public static boolean isTenDigitNumber(String nhsNumber) {
		if (StringUtils.isBlank(nhsNumber)) {
			return false;
		} else if (nhsNumber.length() != 10) {
			return false;
		}

		for (int i = 0; i < 10; i++) {
			char c = nhsNumber.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts blank-free ids of length 17 or 9 as judged by isIdOfLength, or 21-character ids with
	 * the staff prefix and both separators in allowed places.
	 */
	public static boolean isOtherIdFormat(String otherIdNumber) {
		if (StringUtils.isBlank(otherIdNumber)) {
			return false;
		} else if (StringUtils.isIdOfLength(otherIdNumber, 17)) {
			return true;
		} else if (StringUtils.isIdOfLength(otherIdNumber, 9)) {
			return true;
		} else if (otherIdNumber.length() == 21 && StringUtils.hasStaffIdPrefix(otherIdNumber)) {
			if (StringUtils.hasFirstSeparator(otherIdNumber) && StringUtils.hasSecondSeparator(otherIdNumber)) {

				if (StringUtils.hasAllowedSeparators(otherIdNumber)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns 1 for a wrong length, 3 for bad characters, and 0 when valid; codes 2, 4, 5 and 6
	 * are never produced here.
	 */
	public static int validateCitizenId(String idNumber) {
		if (idNumber.length() != 18 && idNumber.length() != 15) {
			return 1;
		} else if (!isValidIdNumber(idNumber)) {
			return 3;
		}
		return 0;
	}

	private static boolean isValidIdNumber(String idNumber) {
		int length = idNumber.length();
		if (length == 18) {
			// Only the 18-character form may end in a check character; it is removed so the rest
			// can be tested as digits, for example "12345619900101123X" becomes 17 digits and
			// passes.
			String checkChar = idNumber.substring(length - 1);
			if (!isCheckChar(checkChar)) {
				return false;
			}
			idNumber = idNumber.substring(0, length - 1);
		}
		// Check that that characters in the ID are all numeric
		if (!StringUtils.isNumeric(idNumber)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order (length, digits, birth date, gender), and the first failure's message is
	 * returned; a null dob or gender skips that check.
	 */
	public static String validateMyKad(String idNumber, DateTime dob, String gender) {
		if (idNumber.length() != 12) {
			return myKadErrorMessage(1);
		} else if (!StringUtils.isNumeric(idNumber)) {
			return myKadErrorMessage(4);
		}

		if (dob != null) {
			String firstSixDigits = StringUtils.safeSubstring(idNumber, 0, 6);
			// The first six digits must equal the birth date as YYMMDD, for example 15 January
			// 1990 needs "900115".
			if (!firstSixDigits.equals(dob.formatYyMmDd())) {
				return myKadErrorMessage(3);
			}
		}

		if (gender != null) {
			String genderError = genderMismatchError(idNumber, gender);
			if (!StringUtils.isEmpty(genderError)) {
				return genderError;
			}
		}
		return "";
	}

	public static boolean isValidOldNric(String nric) {
		if (StringUtils.isBlank(nric)) {
			return false;
		} else if (nric.length() != 9) {
			return false;
		}
		// Positions 1 to 8 must be digits, and the first character must be alphabetic, for example
		// "A12345678".
		for (int i = 1; i < 9; i++) {
			// First character is checked separately below.
			char c = nric.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		String prefix = StringUtils.safeSubstring(nric, 0, 1);
		return StringUtils.isAlphabetic(prefix);
	}

	public static boolean isElevenDigitNumber(String idNumber) {
		return (StringUtils.isIdOfLength(idNumber, 11));
	}

	/**
	 * Ignores its argument and always returns "".
	 */
	public static String blankMessage(String thingToValidate) {
		return "";
	}
}
