/*
 * Builds the CompleteLogon XML from the credentials given to the constructor, an optional email
 * verification code and app ID, and device details read from AppState and the SessionManager
 * platform. LogonReplyHandler is returned as the handler for the reply. The setters must be called
 * before getRecord, since values are read only when the XML is built. The remaining
 * PatientRecordModel methods return fixed values, except isDirty, which follows MobileTimedCache.
 */
package app.clinical;

/**
 * Request sent to the core to complete a logon.
 */
public class CompleteLogonRequest implements PatientRecordModel
{
    /**
     * Holds the username given to the constructor and is written as the StaffID attribute.
     */
    private String staffId = null;
    /**
     * Holds the password given to the constructor and is written as the UnitID attribute.
     */
    private String unitId = null;
    private boolean databaseDeleted = false;
    private String emailVerificationCode = "";
    private String appId = "";

    public CompleteLogonRequest(String username, String password)
    {
        // Defaults databaseDeleted to false for callers that do not pass it.
        this(username, password, false);
    }

    public CompleteLogonRequest(String username, String password, boolean databaseDeleted)
    {
        this.staffId = username;
        this.unitId = password;
        this.databaseDeleted = databaseDeleted;
    }

    @Override
    public ReplyMessage getViewModel()
    {
        return new LogonReplyHandler();
    }

    @Override
    public final long getOrAssignApiMessageId()
    {
        // This message needs no ID, so the call is reported and -1 is returned instead of an ID.
        AppLogger.reportMessage("Shouldn't be calling getOrAssignApiMessageId() for this message, it does not need an ID.");
        return -1L;
    }

    public void setAppId(String appID)
    {
        this.appId = appID;
    }

    public void setEmailVerificationCode(String emailVerificationCode)
    {
        this.emailVerificationCode = emailVerificationCode;
    }

    // --------------------------------------
    // ApiMessage interface
    // --------------------------------------

    @Override
    public XmlTag getRecord()
    {
        // Device, install and push token details are read when the XML is built, not when the
        // request is created, so they reflect the state at send time.
        String installId = AppState.getInstallId();
        String deviceType = AppState.getOsName();

        ViewSettings platform = SessionManager.getPlatform();
        String manufacturerName = platform.getHeaderText();
        String brandName = platform.getSortKey();
        String modelName = platform.getEmptyText();
        int memoryMB = platform.getDefaultIndex();
        int screenWidth = platform.getScreenWidth();
        int screenHeight = platform.getScreenHeight();

        XmlTag xml = new XmlTag("CompleteLogon");
        xml.setAttribute("StaffID", staffId);
        xml.setAttribute("UnitID", unitId);
        xml.setAttribute("ProviderId", installId);
        xml.setAttribute("DeviceType", deviceType);
        xml.setYesFlag("DatabaseDeleted", databaseDeleted);

        xml.setStringIfNotEmpty("EmailVerificationCode", emailVerificationCode);
        xml.setAttribute("AppDefaultCodingSystem", AppState.getDeviceSettings().getCodingSystem());
        xml.setStringIfNotEmpty("PushNotificationToken", AppState.getPushNotificationToken());

        xml.setStringIfNotEmpty("AppId", appId);
        xml.setAttribute("DeviceManufacturer", manufacturerName);
        xml.setAttribute("DeviceBrand", brandName);
        xml.setAttribute("DeviceModel", modelName);
        xml.setInt("DeviceMemoryMB", memoryMB);
        xml.setInt("ScreenWidthPixels", screenWidth);
        xml.setInt("ScreenHeightPixels", screenHeight);

        // The Key attribute is added only when the current key type is 1, and is left out for
        // every other type.
        int keyType = UserKeyPreference.getCurrentKeyType();
        if (keyType == 1)
        {
            xml.setStringIfNotEmpty("Key", DatabaseEntry.getTagForType(0));
        }
        return xml;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Empty on purpose: a name plays no part in this request.
     */
    @Override
    public void setName(String name)
    {
    }

    @Override
    public boolean isLocked()
    {
        return true;
    }

    @Override
    public boolean isChanged()
    {
        return false;
    }

    @Override
    public boolean isSaved()
    {
        return false;
    }

    @Override
    public boolean isDirty()
    {
        // Dirty only while MobileTimedCache is enabled; every other state flag here is a constant.
        return MobileTimedCache.isEnabled();
    }
}
