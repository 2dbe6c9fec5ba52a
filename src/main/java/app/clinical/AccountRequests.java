/*
 * Helpers for two account flows, requesting a forgotten username and sending a sign-up
 * verification code, plus checks for the email and registration form fields. Each flow builds a
 * request and sends it through ApiClient in a private helper. On failure the helper shows a dialog
 * and returns null, which the public method turns into code 1. Otherwise toStatusCode turns one
 * value from the reply into the returned code. The validators clear and then set the error text on
 * FieldValidator fields and return whether the input passed.
 */
package app.clinical;

public final class AccountRequests
{
    // --------------------------------------
    // Public static methods - Request Username
    // --------------------------------------

    public static int requestUsername(String firstName, String surname, DateTime dateOfBirth, String email,
            String mobile)
    {
        RequestUsernameEmailRequest request =
                new RequestUsernameEmailRequest(firstName, surname, dateOfBirth, email, mobile);
        RequestUsernameEmailReply reply = sendUsernameRequest(request);

        // A null reply means the failure was already shown in a dialog, so offline, transport and
        // server errors all give the same code 1.
        if (reply == null)
        {
            return 1;
        }

        // The result comes from the communication method, not the error code. The error code was
        // already checked to be -1 or lower in sendUsernameRequest.
        int status = reply.getCommunicationMethod();
        return toStatusCode(status);
    }

    private static RequestUsernameEmailReply sendUsernameRequest(RequestUsernameEmailRequest request)
    {
        // There are three failure paths: status 1, any other non-zero status, and a payload error
        // code of 0 or more. Each shows a dialog and returns null, so a reply gets through only
        // with status 0 and an error code of -1 or below.
        ServerResponse response = ApiClient.send(request);

        // 1 = offline
        if (response.getStatus() == 1)
        {
            Dialogs.showLegacyLocalizedKeyed("Cannot send a username request because you are offline.");
            return null;
        }

        // anything other than 0 is an error
        if (response.getStatus() != 0)
        {
            Dialogs.showLegacyLocalizedKeyed("There was an error requesting your username.");
            return null;
        }

        RequestUsernameEmailReply reply = (RequestUsernameEmailReply) response.getPayload();
        if (reply.getErrorCode() > -1)
        {
            Dialogs.showLegacyLocalizedKeyed("There was an error requesting your username.");
            return null;
        }

        return reply;
    }

    // --------------------------------------
    // Public static methods - Sign Up
    // --------------------------------------

    /**
     * @return Request status code
     */
    public static int sendVerificationCode(String email, String mobile, String organisationId)
    {
        VerifyEmailRequest request = new VerifyEmailRequest(email, mobile, organisationId);
        VerifyEmailReply reply = sendVerificationCodeRequest(request);
        if (reply == null)
        {
            return 1;
        }

        // Here the error code itself becomes the result. A non-negative code is returned
        // unchanged, while a negative one becomes 2 or 3.
        int status = reply.getErrorCode();
        return toStatusCode(status);
    }

    private static VerifyEmailReply sendVerificationCodeRequest(VerifyEmailRequest request)
    {
        ServerResponse response = ApiClient.send(request);

        // 1 = offline
        if (response.getStatus() == 1)
        {
            Dialogs.showLegacyText(Localizer.translateSimple("Cannot send verification code because you are offline."));
            return null;
        }

        // anything other than 0 is an error
        if (response.getStatus() != 0)
        {
            Dialogs.showLegacyText(Localizer.translateSimple("There was an error sending the verification code."));
            return null;
        }

        VerifyEmailReply reply = (VerifyEmailReply) response.getPayload();
        // Unlike the username path, a server error is found by a non-empty error message, which is
        // shown as given with no translation. The error code is left for sendVerificationCode to
        // map.
        String formattedMessage = reply.getErrorMessage();
        if (!StringUtils.isNullOrEmpty(formattedMessage))
        {
            Dialogs.showLegacyText(formattedMessage);
            return null;
        }

        return reply;
    }

    // --------------------------------------
    // Public static methods - Field validation
    // --------------------------------------

    public static boolean validateEmail(FieldValidator<String> emailField, boolean isRequired)
    {
        String email = emailField.getValue();
        // The old error is cleared first, so a value that passes every check leaves the field with
        // no error shown.
        emailField.setError(null);

        if (!isRequired && StringUtils.isBlank(email, false))
        {
            return true;
        }

        // This is reached blank only when isRequired is true, because an optional blank email
        // already returned true.
        if (StringUtils.isBlank(email, false))
        {
            emailField.setError(Localizer.translateSimple("You must enter an email address"));
            return false;
        }

        // The length limit is checked before CredentialValidator.validateEmail runs, so overlong
        // input gets the length message rather than a format error.
        if (email.length() > CredentialValidator.maxLength)
        {
            emailField.setError(Localizer.formatInt("Your email address cannot be longer then {0} characters.", CredentialValidator.maxLength));
            return false;
        }

        String error = CredentialValidator.validateEmail(email);
        if (!StringUtils.isBlank(error, false))
        {
            emailField.setError(error);
            return false;
        }

        return true;
    }

    public static boolean validateRegistration(FieldValidator<String> mobile, FieldValidator<String> email,
                                    FieldValidator<DateTime> dob, FieldValidator<String> firstName,
                                    FieldValidator<String> surname)
    {
        // The method keeps checking after a failure, so every invalid field gets its own error in
        // one pass. The first name is not required in online demo mode.
        boolean valid = SignUpUtil.validateContact(mobile, email);

        if (StringUtils.isBlank(firstName.getValue(), true) && !AccessRules.isOnlineDemo())
        {
            firstName.setError(Localizer.translateSimple("You must enter a first name"));
            valid = false;
        }

        if (DateTime.isMissing(dob.getValue()))
        {
            dob.setError(Localizer.translateSimple("You must enter a date of birth"));
            valid = false;
        }

        if (StringUtils.isBlank(surname.getValue(), true))
        {
            surname.setError(Localizer.translateSimple("You must enter a surname"));
            valid = false;
        }

        return valid;
    }

    // --------------------------------------
    // Private static methods
    // --------------------------------------

    /**
     * Figure out the status code based on the response from the core.
     */
    private static int toStatusCode(int status)
    {
        // Values of 0 or more pass through unchanged. For a negative value, -1 with no recorded
        // units gives 2, and with recorded units gives 3.
        if (status > -1)
        {
            return status;
        }

        return AccessRules.hasRecordedUnits() ? 3 : 2;
    }
}
