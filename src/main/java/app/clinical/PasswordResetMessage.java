package app.clinical;

/**
 * Api call to request a password reset from the server.
 */
public class PasswordResetMessage implements PatientRecordModel, LookupConstants {

    /** The username. */
    private String username = null;

    /** The verification token. */
    private String verificationToken = null;

    /** The hashed password. */
    private String passwordHash = null;

    /** The password in plain text. */
    private String plainPassword = null;

    /**
     * Default Constructor.
     * @param inUserName the Username.
     * @param inVerificationToken A Verification token used to allow the user to reset their own password.
     * @param inPasswordHash A Password hash.
     * @param inPlainPassword A plain text password.
     */
    public PasswordResetMessage(String inUserName, String inVerificationToken, String inPasswordHash, String inPlainPassword) {
        // All four values are stored as given; null arguments go unchanged into the request.
        this.username = inUserName;
        this.verificationToken = inVerificationToken;
        this.passwordHash = inPasswordHash;
        this.plainPassword = inPlainPassword;
    }

    @Override
    public ReplyMessage getViewModel() {
        return new PasswordResetReply();
    }

    @Override
    public long getTimestamp() {
        // No id is used for this message; the call is logged and -1 returned.
        Logger.logInvalidMethod();
        return -1;
    }

    @Override
    public XmlTag getRecord() {
        XmlTag passwordReset = new XmlTag("PasswdReset");
        passwordReset.setAttribute("PasswdResetUsername", this.username);
        passwordReset.setAttribute("PasswdResetVerificationToken", this.verificationToken);
        passwordReset.setAttribute("PasswdHash", this.passwordHash);
        passwordReset.setAttribute("PasswordPlain", this.plainPassword);
        return passwordReset;
    }

    @Override
    public boolean isDirty() {
        // Unlike the other fixed flags, this one follows MobileTimedCache.isEnabled().
        return MobileTimedCache.isEnabled();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public boolean isSaved() {
        return false;
    }

    @Override
    public boolean isNew() {
        return false;
    }

}
