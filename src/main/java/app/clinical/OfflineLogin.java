/*
 * Stores a snapshot of an offline login. saveLoginSnapshot creates the record with the username,
 * the authentication time and platform details, saves it and caches it in the app settings.
 * updateLoggedOn later fills in the logon time, the staff id and the organisation on that cached
 * instance and saves it again, so it only has an effect after a snapshot has been cached.
 * readFields and writeFields round-trip every field by attribute name.
 */
package app.clinical;

/**
 * Record of an offline login, saved for storage.
 */
public class OfflineLogin extends BaseEntity {
    private String username = "";
    /**
     * New instances start with DateTime.empty(), whereas readFields substitutes DateTime.none()
     * for missing times.
     */
    private DateTime dtAuthenticated = DateTime.empty();
    private DateTime dtLoggedOn = DateTime.empty();
    private String userUniqueId = "";
    private String organisationId = "";
    private int appVersion = -1;
    private DateTime appBuildTime = DateTime.none();
    private String osVersion = "";
    private int sdkVersion = -1;


    public static void saveLoginSnapshot() {
        ViewSettings platform = SessionManager.getPlatform();
        OfflineLogin login = new OfflineLogin();
        login.markNew();
        login.username = AppState.getUsername();
        login.dtAuthenticated = DateTime.now();
        // The four platform fields are copied from the ViewSettings getters exactly as mapped
        // here.
        login.appVersion = platform.getColumnCount();
        login.appBuildTime = platform.getStyle();
        login.osVersion = platform.getSubtitle();
        login.sdkVersion = platform.getPadding();
        DatabaseService dao = DatabaseService.getInstance();
        dao.saveStorable(login);
        // The cached instance is the one updateLoggedOn modifies and saves again.
        AppState.getSettings().setOfflineLogin(login);
    }


    /**
     * Does nothing when the settings hold no snapshot.
     */
    public static void updateLoggedOn() {
        OfflineLogin snapshot = AppState.getSettings().getOfflineLogin();
        if (snapshot != null) {
            String organisationId = AppState.getOrganisationUniqueId();
            String username = AppState.getStaffUniqueId();
            snapshot.dtLoggedOn = DateTime.now();
            // The staff unique id is what gets stored as userUniqueId.
            snapshot.userUniqueId = username;
            snapshot.organisationId = organisationId;
            DatabaseService dao = DatabaseService.getInstance();
            dao.saveStorable(snapshot);
        }
    }


    @Override
    public void readFields(XmlTag xml) {
        this.username = xml.getAttribute("Username", "");
        // Missing attributes fall back to DateTime.none(), -1 for the integers and "" for the
        // strings.
        this.dtAuthenticated = xml.getDateTimeOrAttr("DtAuthenticated", DateTime.none());
        this.dtLoggedOn = xml.getDateTimeOrAttr("DtLoggedOn", DateTime.none());
        this.userUniqueId = xml.getAttribute("UserUniqueId", "");
        this.organisationId = xml.getAttribute("organisationId", "");
        this.appVersion = xml.getIntOr("AppVersion", -1);
        this.appBuildTime = xml.getDateTimeOrAttr("AppBuildTime", DateTime.none());
        this.osVersion = xml.getAttribute("OsVersion", "");
        this.sdkVersion = xml.getIntOr("SdkVersion", -1);
    }


    @Override
    public void writeFields(XmlTag xml, boolean full) {
        xml.setAttribute("Username", this.username);
        xml.setDateTimeAttr("DtAuthenticated", this.dtAuthenticated);
        xml.setDateTimeAttr("DtLoggedOn", this.dtLoggedOn);
        xml.setAttribute("UserUniqueId", this.userUniqueId);
        xml.setAttribute("organisationId", this.organisationId);
        xml.setInt("AppVersion", this.appVersion);
        xml.setDateTimeAttr("AppBuildTime", this.appBuildTime);
        xml.setAttribute("OsVersion", this.osVersion);
        xml.setInt("SdkVersion", this.sdkVersion);
    }


    @Override
    public String getTagName() {
        return "OfflineLogin";
    }


    @Override
    public ClinicalEntity newEmptyInstance() {
        return new OfflineLogin();
    }


    @Override
    public int getRevision() {
        return 97;
    }

    @Override
    public SmartList<String> getSearchFields() {
        // Returns a new empty list on each call; no fields are searchable.
        return new SmartList<String>();
    }

    @Override
    public CachedDataSummary getQuery() {
        return null;
    }

}
