/*
 * Holds an organisation read from and written to an XmlTag: identity and type, contact details,
 * address, branding images, partner organisations, branches, staff roles and named preferences.
 * Static helpers find organisations through RecordService under type 12, the same code getTypeCode
 * returns. readFields rebuilds partners, roles, branches and preferences from child nodes and, in
 * the patient app, prefetches branding images. writeFields writes only identity, contact, address
 * and preferences for a save operation, and everything else as well otherwise. Address, banner,
 * branches and partners start null, and preference lookups scan organisationPreferences in order.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Iterator;

public class Organisation extends ContentBase implements LabelledCode, Identified {

    /**
     * Sorts or keys organisations by their name.
     */
    public static final Comparator2<Organisation> NAME_EXTRACTOR = new Comparator2<Organisation>() {
        @Override
        public String primaryKey(Organisation obj) {
            return obj.getName();
        }
    };

    /**
     * Organisations are listed by name.
     */
    public static final Comparator2<Organisation> DISPLAY_ORDER = NAME_EXTRACTOR;

    private String odsId = "";
    private String name = "";
    private String type = "";
    private boolean stageFive = false;
    private boolean live = false;
    private String mainTelephone = "";
    /**
     * Starts null, unlike the other text fields, which start empty.
     */
    private String fax = null;
    private AddressDetails address = null;
    private boolean mobileWorking = false;
    private boolean appEnabled = true;
    /**
     * Bit settings read from SpineSettings and tested by hasOutcome.
     */
    private long spineSettings = 0;
    private String logo = "";
    private String intro = "";
    /**
     * List of banner image values; the first is the home image and is prefetched for branding.
     */
    private SmartList<String> banner = null;
    private String consentForm = "";
    /**
     * Filled by readPartners and used by hasPartner.
     */
    private ExtendedHashSet<Organisation> partners = null;
    private String optInCriteria = "";
    private SmartList<StaffRole> roles = new SmartList<StaffRole>();
    private SmartList<Preference3> organisationPreferences = new SmartList<Preference3>();
    /**
     * Set in memory by downloadConsentForm and never written to XML.
     */
    private boolean consentFormViewed = false;
    private ExtendedHashSet<Branch> branches = null;
    /**
     * Read and written under the AirMidRBEnabled attribute.
     */
    private boolean flag = false;
    /**
     * Loaded from and copied back to the same tag by readFields and writeFields; returned by
     * getSpineSettings.
     */
    private OrgSettings extraSettings = new OrgSettings();

    public Organisation() {
        super();
    }

    /**
     * Each Branch child is parsed with processXml and given this organisation as its parent. A
     * missing Branches node gives an empty set, not null.
     */
    private ExtendedHashSet<Branch> readBranches(XmlTag data) {
        ExtendedHashSet<Branch> branches = new ExtendedHashSet<Branch>();
        XmlTag branchNode = data.getSingleChildNamed("Branches");
        if (branchNode != null) {
            ArrayList branchEntries = branchNode.getChildrenNamed("Branch");
            for (int i = 0; i < branchEntries.size(); i++) {
                XmlTag child = (XmlTag) branchEntries.get(i);
                Branch branch = new Branch();
                branch.processXml(child);
                branch.setParent(this);
                branches.add(branch);
            }
        }
        return branches;
    }

    /**
     * Every child of OrganisationPreferences becomes a Preference3, whatever its tag name, and is
     * appended to the list in document order; with no such node the list is left as it is.
     */
    private void readOrganisationPreferences(XmlTag record) {
        XmlTag orgPreferencesNode = record.getSingleChildNamed("OrganisationPreferences");
        if (orgPreferencesNode == null) {
            return;
        }
        ArrayList xmlElements = orgPreferencesNode.getChildren();
        int numberOfElements = xmlElements.size();
        for (int i = 0; i < numberOfElements; i++) {
            XmlTag child = (XmlTag) xmlElements.get(i);
            Preference3 currentPreference = new Preference3();
            currentPreference.processXml(child);
            this.organisationPreferences.add(currentPreference);
        }
    }

    /**
     * Each partner is parsed with applyData. A missing Partners node gives an empty set, not null.
     */
    private ExtendedHashSet<Organisation> readPartners(XmlTag record) {
        ExtendedHashSet<Organisation> partnerEntries = new ExtendedHashSet<Organisation>();
        XmlTag partnersNode = record.getSingleChildNamed("Partners");
        if (partnersNode != null) {
            ArrayList partners = partnersNode.getChildrenNamed("Organisation");
            for (int i = 0; i < partners.size(); i++) {
                XmlTag child = (XmlTag) partners.get(i);
                Organisation organisation = new Organisation();
                organisation.applyData(child);
                partnerEntries.add(organisation);
            }
        }
        return partnerEntries;
    }

    public static Organisation getByUniqueId(String uniqueId) {
        return (Organisation) RecordService.getInstance().findById(12,
                uniqueId);
    }

    public static SmartList<Organisation> getAll() {
        return RecordService.getInstance().getAll(12);
    }

    /**
     * First searches the records found under orgId as a key, then scans every organisation; both
     * passes match on exact ODS id equality, so the full scan runs only when the keyed search
     * finds nothing.
     */
    public static Organisation findOrganisation(String orgId) {
        Organisation match = findByOdsId(orgId,
                RecordService.getInstance().findAllByKey(12, orgId));
        if (match != null) {
            return match;
        }
        SmartList allOrgs = RecordService.getInstance().listAll(12);
        return findByOdsId(orgId, allOrgs);
    }

    /**
     * Offers each cached role whose org id equals an organisation's ODS id to that organisation's
     * addRole. addRole keeps only the roles belonging to the current user. Every organisation is
     * checked against every role.
     */
    public static SmartList<Organisation> getAllWithRoles() {
        SmartList<Organisation> orgList = getAll();
        ArrayList allRoles = StaffRole.getCachedRoles();
        int numberOfOrgs = orgList.size();

        for (int i = 0; i < numberOfOrgs; i++) {
            Organisation currentOrg = orgList.get(i);
            String odsId = currentOrg.getOdsId();
            int numberOfRoles = allRoles.size();
            for (int j = 0; j < numberOfRoles; j++) {
                StaffRole role = (StaffRole) allRoles.get(j);
                if (odsId.equals(role.getOrgId())) {
                    currentOrg.addRole(role);
                }
            }
        }
        return orgList;
    }

    /**
     * A null organisation loads an empty image path into widgetId; otherwise drawPatientLogo loads
     * the logo under its own widget id.
     */
    public static void renderLogo(Organisation currentOrg, ImageTarget aView, String widgetId) {
        if (currentOrg == null) {
            ImageLoadTask.loadImage("", aView, widgetId);
        } else {
            currentOrg.drawPatientLogo(aView);
        }
    }

    /**
     * Runs only in the patient app and needs both a background patient and a user profile
     * organisation. When the patient is registered here or that organisation lists this one as a
     * partner, the logo, the first banner image and the consent form are prefetched, each only
     * when non-empty.
     */
    private void validateBrandingAssets() {
        if  (!AppState.isPatientApp()){
            return;
        }
        // Get patient or user current organisation
        ClinicalNode currentEpisode = Session.getBackgroundPatientRaw();
        Organisation myOrg = AppState.getUserProfile();
        if (currentEpisode != null && myOrg != null) {
            // If patient is from this organisation or user organisation has partnership with this organisation
            if (currentEpisode.isRegisteredAt(this) || myOrg.hasPartner(this)) {
                if (!StringUtils.isNullOrEmpty(this.logo)) {
                    ImageLoadTask.prefetchImage(this.logo);
                }
                String homeimg = this.banner.first();
                if (!StringUtils.isNullOrEmpty(homeimg)) {
                    ImageLoadTask.prefetchImage(homeimg);
                }
                if (!StringUtils.isNullOrEmpty(consentForm)) {
                    ImageLoadTask.prefetchImage(consentForm);

                }
            }
        }
    }

    /**
     * Writes each branch's record under a new Branches node, passing saveOperation on to
     * Branch.toRecord.
     */
    private void writeBranches(XmlTag record, boolean saveOperation) {
        XmlTag branchesNode = new XmlTag("Branches");
        Iterator<Branch> it = this.branches.iterator();
        while (it.hasNext()) {
            Branch branch = it.next();
            XmlTag branchNode = branch.toRecord(saveOperation);
            branchesNode.addChildTag(branchNode);
        }
        record.addChildTag(branchesNode);
    }

    /**
     * Each preference goes into a node named after its own tag name. An empty
     * OrganisationPreferences node is still added when there are no preferences.
     */
    private void writeOrganisationPreferences(XmlTag orgData, boolean saveOperation) {
        XmlTag orgPreferences = new XmlTag("OrganisationPreferences");
        int numberOfPreferences = this.organisationPreferences.size();
        for (int i = 0; i < numberOfPreferences; i++) {
            Preference3 currentPreference = this.organisationPreferences.get(i);
            String preferenceName = currentPreference.getTagName();
            XmlTag preferenceNode = new XmlTag(preferenceName);
            currentPreference.writeFields(preferenceNode, saveOperation);
            orgPreferences.addChildTag(preferenceNode);
        }
        orgData.addChildTag(orgPreferences);
    }

    /**
     * Writes nothing when partners is null or empty; otherwise each partner's getData record is
     * added under a Partners node.
     */
    private void writePartners(XmlTag record) {
        if (CollectionUtils.isNullOrEmpty(this.partners)) {
            return;
        }
        XmlTag partnersNode = new XmlTag("Partners", record);
        Iterator<Organisation> it = this.partners.iterator();
        while (it.hasNext()) {
            Organisation partner = it.next();
            partnersNode.addChildTag(partner.getData());
        }

    }

    /**
     * Maps each organisation by unique id, using putUnique with the label 'Organisaton'.
     */
    public static MultiValueMap<String, Organisation> getByIdMap() {
        ArrayList orgList = getAll();
        MultiValueMap<String, Organisation> map = new MultiValueMap<String, Organisation>();
        int listSize = orgList.size();
        for (int i = 0; i < listSize; i++) {
            Organisation currentOrg = (Organisation) orgList.get(i);
            map.putUnique(currentOrg.getUniqueId(), currentOrg, "Organisaton");
        }
        return map;
    }

    /**
     * Linear scan that returns the first organisation whose ODS id equals orgId, or null when none
     * does, including when orgId is null.
     */
    public static Organisation findByOdsId(String orgId,
                                              SmartList listOfOrgs) {
        int listSize = listOfOrgs.size();
        for (int i = 0; i < listSize; i++) {
            Organisation currentOrg = (Organisation) listOfOrgs.get(i);
            String currentOdsId = currentOrg.getOdsId();
            if (currentOdsId.equals(orgId)) {
                return currentOrg;
            }
        }
        return null;
    }

    public static String getNameOr(Organisation org,
                                   String defaultValue) {
        if (org == null) {
            return defaultValue;
        } else {
            return org.getName();
        }
    }

    /**
     * Returns the preference's integer setting, or -1 when no preference has that key.
     */
    public int getPreferenceIndex(String aKey) {
        Preference3 currentPreference = findPreference(aKey);
        if (currentPreference != null) {
            return currentPreference.getIntSetting();
        }
        return -1;
    }

    /**
     * Returns an empty list when no preference has that key.
     */
    public SmartList<String> getPreferenceValues(String aKey) {
        SmartList<String> listOfValues = new SmartList<String>();
        Preference3 currentPreference = findPreference(aKey);
        if (currentPreference != null) {
            listOfValues = currentPreference.getListSetting();
        }
        return listOfValues;
    }

    public String getType() {
        return this.type;
    }

    public ExtendedHashSet<Organisation> getPartners() {
        return this.partners;
    }

    @Override
    public void readFields(XmlTag data) {
        this.name = data.getAttributeValue("Name");
        this.odsId = data.getAttributeValue("OdsId");
        this.type = data.getAttributeValue("Type");
        this.stageFive = data.getBooleanAttr("StageFive");
        this.mobileWorking = data.getBooleanAttr("MobileWorking");
        this.live = data.getBooleanAttr("Live");
        this.mainTelephone = data.getAttribute("MainTelephone", "");
        this.fax = data.getAttributeValue("Fax");
        this.appEnabled = data.getBooleanAttr("AppEnabled");
        this.logo = data.getAttribute("Logo", "");
        this.intro = data.getChildValue("Intro");
        this.banner = data.getValues("Banner");
        this.consentForm = data.getAttribute("ConsentForm", "");
        // Partners are read before validateBrandingAssets runs, because the branding check may
        // call hasPartner.
        this.partners = readPartners(data);
        this.optInCriteria = data.getAttribute("OptInCriteria", "");
        // Each Role child is parsed into a StaffRole and appended to roles.
        ArrayList roleList = data.getChildrenNamed("Role");
        int roleListSize = SmartList.sizeOf(roleList);
        for (int i = 0; i < roleListSize; i++) {
            XmlTag roleNode = (XmlTag) roleList.get(i);
            StaffRole currentRole = new StaffRole();
            currentRole.processXml(roleNode);
            this.roles.add(currentRole);
        }
        // The address is set only when an Address node exists; otherwise it keeps its previous
        // value.
        XmlTag addressNode = data.getSingleChildNamed("Address");
        if (addressNode != null) {
            this.address = new AddressDetails();
            this.address.readFields(addressNode);
        }
        this.branches = readBranches(data);
        readOrganisationPreferences(data);
        // Runs after the logo, banner, consent form and partners have been read, since it
        // prefetches from those fields.
        validateBrandingAssets();
        this.flag = data.getBooleanOr("AirMidRBEnabled", false);
        this.spineSettings = data.getLongOr("SpineSettings", 0);
        this.extraSettings.load(data);
    }

    public boolean isNotInGroup() {
        // True when this organisation's unique id is not in the string set of preference 46.
        return !Preference2.getStringSet(46L).contains(this.getUniqueId());
    }

    public boolean isConsentFormViewed() {
        return consentFormViewed;
    }

    public boolean isHospitalPrc() { return this.type.equals("Hospital (PRC)"); }

    public boolean isGeneralPractice() {return this.type.equals("General Practice");}

    public boolean isHospital() {
        // Three type strings count as hospitals; isHospitalPrc matches only the first of them.
        return this.type.equals("Hospital (PRC)")
                || this.type.equals("Hospital (India)")
                || this.type.equals("International Referrals");
    }

    @Override
    public String getTelephone() {
        return this.mainTelephone;
    }

    public boolean isMobileEnabled() {
        // Needs both the live flag and mobile working.
        return this.live && this.mobileWorking;
    }

    public boolean isMentalHealth() { return this.type.equals("Mental Health"); }

    public boolean canUseOohFunctionality() {
        return hasPreference("CanUseOohFunctionality");
    }

    public boolean isProfileLocked() {
        return hasPreference("ProfileLocked");
    }

    @Override
    public void writeFields(XmlTag data, boolean saveOperation) {
        data.setAttribute("Name", this.name);
        data.setAttribute("OdsId", this.odsId);
        data.setAttribute("Type", this.type);
        data.setStringIfNotEmpty("MainTelephone", this.mainTelephone);
        data.setStringIfNotEmpty("Fax", this.fax);
        XmlTag addressNode = new XmlTag("Address");
        this.address.writeFields(addressNode, saveOperation);
        data.addChildTag(addressNode);
        writeOrganisationPreferences(data, saveOperation);
        // A save operation stops here. Flags, branding, partners, opt-in criteria, branches, spine
        // settings and extra settings are written only when saveOperation is false.
        if (!saveOperation) {
            data.setYesFlag("StageFive", this.stageFive);
            data.setYesFlag("MobileWorking", this.mobileWorking);
            data.setYesFlag("Live", this.live);
            data.setYesFlag("AppEnabled", this.appEnabled);
            data.setAttribute("Logo", this.logo);
            data.setChildValue("Intro", this.intro);
            data.addChildValues("Banner", this.banner);
            data.setAttribute("ConsentForm", this.consentForm);
            writePartners(data);
            data.setAttribute("OptInCriteria", this.optInCriteria);
            writeBranches(data, saveOperation);
            data.setYesFlag("AirMidRBEnabled", this.flag);
            data.setLong("SpineSettings", this.spineSettings);
            this.extraSettings.copyTo(data);
        }
    }

    public boolean validateMobileWorking() {
        // Checks mobile enablement first, then app enablement. The first failure shows its dialog
        // and returns false, so at most one dialog appears.
        if (!isMobileEnabled()) {
            Dialogs.showInfo("The selected unit is not enabled for mobile working.");
            return false;
        }
        if (!isAppEnabled()) {
            Dialogs.showLegacyDirect(Localizer.formatObject("This unit is not enabled for {0}", SessionManager.getVersion()));
            return false;
        }
        return true;
    }

    @Override
    public String getIdentifier() {
        return this.getUniqueId();
    }

    public boolean isPatientApp() {return this.type.equals("Patient App");}

    public boolean isVendorExtendedSupport() { return this.type.equals("Vendor Extended Support"); }

    /**
     * Uses the partners set filled by readFields.
     */
    public boolean hasPartner(Organisation anOrg) {
        return this.partners.contains(anOrg);
    }

    @Override
    public SmartList<String> getSearchFields() {
        // The ODS id is the only search field.
        return SmartList.singleton(this.odsId);
    }

    public void renderHomeImage(ImageTarget aView) {
        ImageLoadTask.loadImage(this.banner.first(), aView, "home_content_img");
    }

    public void setLive(boolean liveValue) {
        this.live = liveValue;
    }

    @Override
    public String getShortCode() {
        // Not meant to be called on an organisation: it logs the call and returns null.
        Logger.logInvalidMethod();
        return null;
    }

    public void drawPatientLogo(ImageTarget aView) {
        ImageLoadTask.loadImage(logo, aView, "pat_login_logo");
    }

    /**
     * Keeps a role only when its user id equals this app's unique id; any other role is dropped.
     */
    public void addRole(StaffRole aRole) {
        if (aRole.getUserUniqueId().equals(AppState.getOrCreateUniqueId())) {
            this.roles.add(aRole);
        }
    }

    public void setOdsId(String odsId) {
        this.odsId = odsId;
    }

    public void setConsentFormViewed(boolean viewed) {
        this.consentFormViewed = viewed;
    }

    public boolean hasOutcome(long outcome) {
        // Tests the flags in outcome against spineSettings with NumericUtils.hasAllFlags.
        return NumericUtils.hasAllFlags(spineSettings, outcome);
    }

    public void downloadConsentForm() {
        // Loads the consent form asynchronously. A null result shows an error dialog; otherwise
        // the bytes from offset 0 are saved as 'Consent Form.pdf' and the form is marked viewed.
        CachedData2.loadCached(consentForm, new Consumer<CachedData2>() {
            @Override
            public void accept(CachedData2 cachedConsentForm) {
                if (cachedConsentForm == null) {
                    Dialogs.showError("There was an error downloading " +
                            "the consent form. Please check you are online and try again.");
                } else {
                    byte[] data = cachedConsentForm.readBytes(0);
                    PlatformActions appFacade = AppFacade.getController();
                    appFacade.saveBytes("Consent Form.pdf", data);
                    Organisation.this.setConsentFormViewed(true);
                }
            }
        });
    }

    public String getAddressText() {
        return this.address.getCommaSeparated();
    }

    /**
     * Walks the branches in iteration order and returns the first with a matching unique id, or
     * null once the iterator runs out, for example on an empty set.
     */
    public Branch findBranch(String aUniqueId) {
        Iterator<Branch> it = this.branches.iterator();
        Branch currentBranch;
        do {
            if (!it.hasNext()) {
                return null;
            }
            currentBranch = it.next();
        } while(!currentBranch.getUniqueId().equals(aUniqueId));
        return currentBranch;
    }

    public String getConsentForm() {
        return this.consentForm;
    }

    /**
     * Returns the roles whose archived date is not set, in their stored order, as a new list.
     */
    public SmartList<StaffRole> getActiveRoles() {
        SmartList<StaffRole> activeRoles = new SmartList<StaffRole>();
        for (int i = 0; i < this.roles.size (); i++){
            StaffRole currentRole = this.roles.get(i);
            if (currentRole.getArchivedDate().isNotSet()){
                activeRoles.add(currentRole);
            }
        }
        return activeRoles;
    }

    /**
     * Through getAlternateCode, the code value is the organisation's name.
     */
    @Override
    public String getCodeValue() {
        return this.getAlternateCode();
    }

    public SmartList<StaffRole> getRoles() {
        return this.roles;
    }

    @Override
    public ClinicalEntity newInstance() {
        return new Organisation();
    }

    /**
     * Falls back to the organisation itself when the branch id is null or empty or matches no
     * branch.
     */
    public Identified resolveBranch(String aBranchId) {
        if (!StringUtils.isNullOrEmpty(aBranchId)) {
            Branch matchingBranch = findBranch(aBranchId);
            if (matchingBranch != null) {
                return matchingBranch;
            }
        }
        return this;
    }

    public String getTelephoneText() {
        // Returns the normalised, trimmed number, or null when the main telephone is null or
        // empty.
        if (!StringUtils.isNullOrEmpty(this.mainTelephone)) {
            return StringUtils.normalise(this.mainTelephone).trim();
        } else {
            return null;
        }
    }

    public String getIntro() {
        return this.intro;
    }

    public boolean isAppEnabled () {
        return this.appEnabled;
    }

    public boolean isLive() {
        return this.live;
    }

    @Override
    public String getAlternateCode() {
        return this.getName();
    }

    public boolean isMobileWorking() {
        return this.mobileWorking;
    }

    public String getOptInCriteria() {
        return this.optInCriteria;
    }

    /**
     * Returns the OrgSettings object, not the spineSettings bits, which are reached only through
     * hasOutcome.
     */
    public OrgSettings getSpineSettings() {
        return this.extraSettings;
    }

    public String getOdsId() {
        return this.odsId;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the first preference whose key equals keyValue, or null when none does.
     */
    public Preference3 findPreference(String keyValue) {
        int numberOfPreferences = this.organisationPreferences.size();
        for (int i = 0; i < numberOfPreferences; i++) {
            Preference3 currentPreference = this.organisationPreferences.get(i);
            if (currentPreference.getPreferenceKey().equals(keyValue)) {
                return currentPreference;
            }
        }
        return null;
    }

    @Override
    public AddressDetails getAddress() {
        return this.address;
    }

    /**
     * A missing preference counts as false.
     */
    public boolean hasPreference(String prefName) {
        Preference3 currentPreference = findPreference(prefName);
        if (currentPreference != null) {
            return currentPreference.getBooleanSetting();
        }
        return false;
    }

    @Override
    public String getDisplayName() {
        return this.name;
    }

    /**
     * Returns an empty string when no preference has that name.
     */
    public String getPreferenceText(String pName) {
        String returnedValue = "";
        Preference3 currentPreference = findPreference(pName);
        if (currentPreference != null) {
            returnedValue = currentPreference.getPreferenceSetting();
        }
        return returnedValue;
    }

    @Override
    public SummaryBlock getQuery() {
        // Organisations provide no summary query.
        return null;
    }

    @Override
    public String getTagName() {
        return "Organisation";
    }

    @Override
    public Organisation getOrganisation() {
        return this;
    }

    @Override
    public int getTypeCode() {
        // The same type code is used for every RecordService lookup in this class.
        return 12;
    }
}
