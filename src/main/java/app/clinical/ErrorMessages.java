/*
 * Maps verification and contact-detail error codes 100 to 108 to localized messages shown to the
 * user.
 */
package app.clinical;

public final class ErrorMessages {

	public static String getErrorMessage(int errorCode) {
		switch (errorCode) {
			case 100:
				return Localizer.translateSimple("Too many incorrect attempts at verification. Please try again later.");
			case 101:
				return Localizer.translateSimple("The validation code you provided was incorrect.");
			case 102:
				return Localizer.translateSimple("This validation code has expired.");
			case 103:
				return Localizer.translateSimple("This email address is already linked to the maximum number of accounts. Please use a different email address.");
			case 104:
				return Localizer.translateSimple("You entered some invalid characters, your login details could not be saved. Please check your details and try again.");
			case 105:
				return Localizer.translateSimple("An error occurred sending the verification code.");
			case 106:
				return Localizer.translateSimple("The email address you have entered is invalid. Please check your details and try again.");
			case 107:
				return Localizer.translateSimple("This mobile number is already linked to the maximum number of accounts. Please use a different mobile number.");
			case 108:
				return Localizer.translateSimple("The mobile number associated with you is invalid.");
			// Any other code, such as 99 or 109, logs a warning with the code and returns an empty
			// string rather than throwing, so callers must cope with a blank message.
			default:
				Logger.logWarning("Unexpected errorCode [" + errorCode + "]");
				return "";
		}
	}
}
