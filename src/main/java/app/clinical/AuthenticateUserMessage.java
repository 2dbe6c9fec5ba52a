/*
 * Builds the AuthenticateUser XML request that logs a user on to the server. fromStored reads the
 * username, hashed password, token and plain password out of a SecureTextBuffer. getRecord writes
 * those values as attributes, together with install, encryption and client platform details.
 * getViewModel pairs the request with an AuthenticateUserReply, and each state flag reports a
 * fixed value.
 */
package app.clinical;

/**
 * A message for sending the logon request to the server to establish a user session.
 */
public class AuthenticateUserMessage implements PatientRecordModel {
    private String username = "";
    private String password = "";
    private boolean sessionStarted = false;
    private String token = "";
    private String plainPassword = "";

    /**
     * Constructor.
     */
    public AuthenticateUserMessage(String username, String password, String plainPassword, boolean sessionStarted) {
        this.username = username;
        this.password = password;
        this.sessionStarted = sessionStarted;
        this.plainPassword = plainPassword;
    }

    /**
     * Maps the buffer's text, hint, tag and secret to the username, hashed password, token and
     * plain password. The token is assigned after construction because the constructor has no
     * token parameter.
     */
    public static AuthenticateUserMessage fromStored(SecureTextBuffer stored, boolean sessionStarted) {
        String username = stored.getText();
        String hashedPassword = stored.getHint();
        String token = stored.getTag();
        String plainPassword = new String(stored.getSecret());

        AuthenticateUserMessage result = new AuthenticateUserMessage(username, hashedPassword, plainPassword, sessionStarted);
        result.token = token;
        return result;
    }

    @Override
    public ReplyMessage getViewModel() {
        return new AuthenticateUserReply();
    }

    /**
     * This message does not need an id.
     */
    @Override
    public final long getTimestamp() {
        AppLogger.reportMessage("Shouldn't be calling getOrAssignApiMessageId() for this message, it does not need an ID.");
        return -1;
    }

    @Override
    public XmlTag getRecord() {
        String providerID = AppState.getInstallId();
        XmlTag authUser = new XmlTag("AuthenticateUser");
        authUser.setAttribute("UserName", username);
        authUser.setAttribute("Password", password);
        // DtSessionStarted is written only when no session has started yet, and its value comes
        // from AppState.getEncryptedKey().
        if (!sessionStarted) {
            authUser.setDateTimeAttr("DtSessionStarted", AppState.getEncryptedKey());
        }
        authUser.setAttribute("ProviderID", providerID);

        // With encryption on, a non-blank stored token is sent back; otherwise the RequestToken
        // flag asks the server for a new one. With encryption off, neither attribute is written.
        if (AppState.isEncryptionEnabled()) {
            if (!StringUtils.isBlank(token)) {
                authUser.setAttribute("Token", token);
            } else {
                authUser.setYesFlag("RequestToken", true);
            }
        }

        // Pass details about the app and device that are making this request.
        authUser.setInt("SoftwareType", AppState.getClock().getStatus());

        // The platform settings supply the version fields read below: column count as the app
        // version, style as the build time, subtitle as the OS version and padding as the SDK
        // version.
        final ViewSettings platform = SessionManager.getPlatform();

        // Client version info.
        int appVersion = platform.getColumnCount();
        final DateTime appBuildTime = platform.getStyle();
        String osVersion = platform.getSubtitle();
        int sdkVersion = platform.getPadding();

        authUser.setInt("AppVersion", appVersion);
        authUser.setDateTimeAttr("AppBuildTime", appBuildTime);
        authUser.setAttribute("OsVersion", osVersion);
        authUser.setInt("SdkVersion", sdkVersion);
        authUser.setAttribute("DeviceType", AppState.getOsName());

        return authUser;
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
    public void setName(String name) {
        // The logon message does not need a name.
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public boolean isDirty() {
        return false;
    }
}
