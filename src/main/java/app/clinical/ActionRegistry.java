/*
 * Builds the action lists behind the app's menus and keeps the user's saved list. The fixed
 * actions are static singletons: getAllItems lists all of them for lookup by type, while getGroups
 * arranges a subset into menu groups. getDynamicItems builds new organisation pages and pinned
 * surveys on every call. The saved list is a preference of action keys; getSavedItems creates it
 * with defaults when absent, turns keys back into actions through parseItem, and prepends unsaved
 * dynamic items. getAvailableItems offers the remaining active actions wrapped so that performing
 * one appends its key; addToSavedList and removeFromSaved expect the preference to exist, which
 * getSavedItems ensures.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Central registry of the available {@link RecordAction}s: the fixed actions, the dynamic ones built
 * from the user's organisations and pinned surveys, and the user's saved list.
 *
 * @see RecordAction
 */
public class ActionRegistry {

    // ── Fixed record actions ────────────────────────────────────────────────────────

    public static final RecordAction PATIENT_HOME = new PatientHomeTab();
    public static final RecordAction FAMILY_RECORDS = new FamilyRecordsSection();
    public static final RecordAction MY_PROGRESS = new MyProgressItem();
    public static final RecordAction NOTIFICATIONS = new NotificationsMenuItem();
    public static final RecordAction CLINIC_LOCATOR = new ClinicLocatorItem();
    public static final RecordAction SETTINGS = new SettingsMenuItem();
    public static final RecordAction LOGOUT = new LogoutMenuItem();
    public static final RecordAction PROFILE = new ProfileScreen();
    public static final RecordAction TEST_SCREEN = new TestScreen();
    public static final RecordAction NHS_WEBSITE = new NhsWebsiteLink();
    public static final RecordAction ADD_READING = new AddReadingScreen();
    public static final RecordAction ADD_CONDITION = new AddConditionScreen();
    public static final RecordAction ADD_MEDICATION = new AddMedicationAction();
    public static final RecordAction ADD_VACCINATION = new AddVaccinationMenuItem();
    public static final RecordAction ADD_ALLERGY = new AddAllergyItem();
    public static final RecordAction ADD_NOTE = new AddNoteMenuItem();
    public static final RecordAction ADD_DOCUMENT = new AddDocumentScreen();
    public static final RecordAction IMPORT_READINGS = new ImportReadingsItem();
    public static final RecordAction TEMPLATE_LIST = new TemplateListItem();
    public static final RecordAction HELP = new HelpPage();
    public static final RecordAction MESSAGES = new MessagesScreen2();
    public static final RecordAction APPOINTMENTS = new AppointmentsScreen2();
    public static final RecordAction MEMBERSHIP = new MembershipScreen2();
    public static final RecordAction ORGANISATIONS = new OrganisationsItem();
    public static final RecordAction ADD_PROCEDURE = new AddProcedureScreen();
    public static final RecordAction ARCHIVED_CONTENT = new ArchivedContentSection();
    public static final RecordAction DEVELOPMENTAL_FIRSTS = new DevelopmentalFirstsItem();
    public static final RecordAction TEETH = new ToothScreen();
    public static final RecordAction TEST_REPORTS = new TestReportsScreen();
    public static final RecordAction MEDICATION_REQUESTS = new MedicationRequestsTask();
    public static final RecordAction SUMMARY_CARE_RECORD = new SummaryCareRecordTab();
    public static final RecordAction RESEARCH = new ResearchTask();
    public static final RecordAction ORGANISATION_DETAILS = new OrganisationDetailsPage();
    public static final RecordAction PINNED_SURVEY = new PinnedSurvey();
    public static final RecordAction ID_VERIFICATION = new IdVerificationItem();
    public static final RecordAction PHARMACY = new PharmacyFeature();
    public static final RecordAction MEDICAL_RECORD = new MedicalRecordMenu();
    /**
     * The seven ReportMenuItem objects differ only in the number given to their constructor; the
     * medical-record tab aliases below point at these same instances.
     */
    public static final RecordAction REPORT_51 = new ReportMenuItem(51);
    public static final RecordAction REPORT_52 = new ReportMenuItem(52);
    public static final RecordAction REPORT_53 = new ReportMenuItem(53);
    public static final RecordAction REPORT_54 = new ReportMenuItem(54);
    public static final RecordAction REPORT_55 = new ReportMenuItem(55);
    public static final RecordAction REPORT_56 = new ReportMenuItem(56);
    public static final RecordAction REPORT_57 = new ReportMenuItem(57);
    public static final RecordAction LINK_ACCOUNT = new LinkAccountAction();
    public static final RecordAction QUESTIONNAIRES = new QuestionnairesItem();
    public static final RecordAction LAUNCH_TEMPLATE = new LaunchTemplateScreen();
    public static final RecordAction TEMPLATE_TASK = new TemplateTaskAction();
    public static final RecordAction BOOK_APPOINTMENT = new BookAppointmentItem();
    public static final RecordAction ONLINE_CONSULTATIONS = new OnlineConsultationsScreen();
    public static final RecordAction SEND_MESSAGE = new SendAirmidMessageAction();
    public static final RecordAction OFFLINE_LIST = new OfflineListScreen();
    public static final RecordAction READING_SUBMENU = new ReadingSubmenu();
    public static final RecordAction ADD_BLOOD_PRESSURE = new AddBloodPressureItem();
    public static final RecordAction MANUAL_ESCALATION = new RecordManualEscalationTask();
    public static final RecordAction SCHEDULE_OBS = new ScheduleObsSection();
    public static final RecordAction PATIENT_WALLET = new PatientWalletRecord();
    public static final RecordAction PATIENT_GOALS = new PatientGoalsTab();

    // ── The same actions under the names other callers use ──────────────────────────

    /**
     * Performed when a back press in the drawer is not consumed.
     */
    public static final RecordAction DEFAULT_ACTION = PATIENT_HOME;
    /**
     * Each alias holds the same reference as its target, so identity and equals comparisons cannot
     * tell the two names apart. Aliases must stay below their targets because static fields
     * initialise in text order.
     */
    public static final RecordAction ONLINE_ACCESS_ITEM = FAMILY_RECORDS;
    public static final RecordAction ONLINE_CONSULTATION = ONLINE_CONSULTATIONS;
    public static final RecordAction PHARMACY_ACTION = PHARMACY;
    /**
     * The add actions the health profile prompts for.
     */
    public static final RecordAction ALLERGIES = ADD_ALLERGY;
    public static final RecordAction CONDITIONS = ADD_CONDITION;
    public static final RecordAction DOCUMENTS = ADD_DOCUMENT;
    public static final RecordAction MEDICATION = ADD_MEDICATION;
    public static final RecordAction PROCEDURES = ADD_PROCEDURE;
    public static final RecordAction VACCINATIONS = ADD_VACCINATION;
    /**
     * The tabs of the medical record, in order.
     */
    public static final RecordAction FIRST_MEDICAL_RECORD_ACTION = REPORT_51;
    public static final RecordAction SECOND_MEDICAL_RECORD_ACTION = REPORT_52;
    public static final RecordAction THIRD_MEDICAL_RECORD_ACTION = REPORT_53;
    public static final RecordAction FOURTH_MEDICAL_RECORD_ACTION = REPORT_54;
    public static final RecordAction FIFTH_MEDICAL_RECORD_ACTION = REPORT_55;
    public static final RecordAction SIXTH_MEDICAL_RECORD_ACTION = REPORT_56;
    public static final RecordAction SEVENTH_MEDICAL_RECORD_ACTION = REPORT_57;
    /**
     * Named by position among the fixed actions above: K is the eleventh, AK the thirty-seventh.
     */
    public static final RecordAction ITEM_K = ADD_READING;
    public static final RecordAction ITEM_L = ADD_CONDITION;
    public static final RecordAction ITEM_M = ADD_MEDICATION;
    public static final RecordAction ITEM_N = ADD_VACCINATION;
    public static final RecordAction ITEM_O = ADD_ALLERGY;
    public static final RecordAction ITEM_P = ADD_NOTE;
    public static final RecordAction ITEM_Q = ADD_DOCUMENT;
    public static final RecordAction ITEM_R = IMPORT_READINGS;
    public static final RecordAction ITEM_S = TEMPLATE_LIST;
    public static final RecordAction ITEM_Y = ADD_PROCEDURE;
    /**
     * The cast is checked when the class initialises and succeeds because MEDICAL_RECORD is
     * constructed as a MedicalRecordMenu. ITEM_BF relies on PATIENT_GOALS in the same way, so
     * changing either constructor to another RecordAction type makes class initialisation fail
     * with a ClassCastException.
     */
    public static final MedicalRecordMenu ITEM_AK = (MedicalRecordMenu) MEDICAL_RECORD;
    public static final RecordAction ITEM_AY = SEND_MESSAGE;
    public static final RecordAction ITEM_AZ = OFFLINE_LIST;
    public static final RecordAction ITEM_BA = READING_SUBMENU;
    public static final RecordAction ITEM_BB = ADD_BLOOD_PRESSURE;
    public static final RecordAction ITEM_BC = MANUAL_ESCALATION;
    public static final RecordAction ITEM_BD = SCHEDULE_OBS;
    public static final PatientGoalsTab ITEM_BF = (PatientGoalsTab) PATIENT_GOALS;

    /**
     * The registry as an object, for callers that log out or restart through it.
     */
    public static final ActionRegistry INSTANCE = new ActionRegistry();

    /**
     * Performs the logout action.
     */
    public void logout() {
        LOGOUT.performAction();
    }

    /**
     * Starts the app again from its launcher.
     */
    public void restart() {
        AppFacade.reset();
    }

    // ── Saved items management ──────────────────────────────────────────────────────

    private static void addToSavedList(RecordAction action) {
        // Expects the preference to exist; getAvailableItems calls getSavedItems, which creates
        // it, before building any wrapper that leads here. The key is appended with no duplicate
        // check, so saving the same action twice stores two entries and getSavedItems resolves
        // both.
        Preference2 pref = AppState.findItemByType(22L);
        SmartList<String> list = pref.getStringListValues();

        // actionKey must give a string that parseItem can turn back into this action's type and
        // params; otherwise the entry is skipped whenever getSavedItems reads the list.
        list.add(action.actionKey());
        pref.setStringList(list);
        AppState.saveItem(pref);
    }

    /**
     * Puts the dynamic items that aren't already saved at the front of the saved list
     */
    private static void mergeWithDefaults(SmartList<RecordAction> savedItems) {
        ArrayList<RecordAction> defaultItems = getDynamicItems();
        HashSet<String> savedKeys = new ExtendedHashSet<String>();

        // Saved and dynamic items are matched by actionKey only, not by equals.
        for(int i = 0; i < savedItems.size(); i ++) {
            savedKeys.add(savedItems.get(i).actionKey());
        }
        // Iterates from the end so that removing index i never shifts an element that hasn't been
        // checked yet.
        for(int i = defaultItems.size() - 1; i >= 0; i --) {
            if(savedKeys.contains(defaultItems.get(i).actionKey())) {
                defaultItems.remove(i);
            }
        }

        // For example, saved [X, A] and dynamic [RESEARCH, A, ONLINE_CONSULTATIONS] give
        // [RESEARCH, ONLINE_CONSULTATIONS, X, A]. Unsaved dynamic items come first in
        // getDynamicItems order, followed by the saved items in preference order.
        savedItems.addAll(0, defaultItems);
    }

    private static void addSurveyItems(SmartList<RecordAction> registry) {
        // Create an item for each of the user's organisations
        SmartList<Organisation> orgs = Organisation.getAll();
        // Sorting first means the pages are appended in name order. Each is its own
        // OrganisationDetailsPage, separate from the ORGANISATION_DETAILS constant.
        orgs.sortBy(Organisation.NAME_EXTRACTOR);

        for(int i = 0, size = orgs.size(); i < size; i ++) {
            Organisation org = orgs.get(i);
            OrganisationDetailsPage item = new OrganisationDetailsPage();
            item.setOrganisation(org);
            registry.add(item);
        }
    }

    private static void addPinnedSurveyItems(SmartList<RecordAction> registry) {
        // Create items for each template
        SmartList<RecordAction> surveys = new SmartList<RecordAction>();
        // Each mapping's code is used as a template UID, and only actions whose isDownloaded is
        // true are kept.
        ArrayList<CodeMapping> mappings = CodeMapping.getMappings("KEY_TEMPLATE_PERMANENT_AIRMID_PINNED_SURVEY");

        for(int i = 0; i < mappings.size(); i ++) {
            CodeMapping mapping = mappings.get(i);
            String templateUid = mapping.getCode();

            PinnedSurvey action = new PinnedSurvey();
            action.setTemplateUid(templateUid);

            if(action.isDownloaded()) {
                surveys.add(action);
            }
        }

        // Sorted on their own and then appended, so pinned surveys stay after the organisation
        // pages instead of interleaving with them by name.
        surveys.sortBy(RecordAction.BY_NAME);
        registry.addAll(surveys);
    }

    /**
     * Used for the picker in getAvailableItems. The wrapper reports the inner action's identifier
     * and names, but performing it stores the inner action's key through addToSavedList rather
     * than running the inner action.
     */
    private static RecordAction wrapWithDismiss(final RecordAction inner) {
        return new RecordAction() {

            @Override
            public String getIdentifier() {
                return inner.getIdentifier();
            }

            @Override
            public String getName() {
                return inner.getName();
            }

            @Override
            public String getUntranslatedName() {
                return inner.getUntranslatedName();
            }

            @Override
            protected void performActionImpl() {
                addToSavedList(inner);
            }

            @Override
            public int getActionType() {
                // Keeps the wrapper from matching a registered action type
                return -1;
            }
        };
    }

    /**
     * Null params means the shared constant itself is returned, never the result of
     * applySubAction.
     */
    public static RecordAction findByKey(int actionType) {
        return findByKeyWithParams(actionType, null);
    }

    /**
     * Searches only the fixed actions in getAllItems, unfiltered, and returns the first with the
     * matching type, or null. An organisation page or pinned survey resolves to the one shared
     * constant, with the params applied through applySubAction.
     */
    public static RecordAction findByKeyWithParams(int actionType, JsonObject params) {
        // getAllItems builds a fresh list of the 58 fixed actions on each call, and the scan stops
        // at the first match. If two constants ever share a type, the one listed earlier in
        // getAllItems wins.
        ArrayList<RecordAction> all = getAllItems();

        for(int i = 0; i < all.size(); i ++) {
            RecordAction action = all.get(i);

            if(action.getActionType() == actionType) {
                if(params != null)
                    action = action.applySubAction(params);

                return action;
            }
        }

        return null;
    }

    private static RecordAction parseItem(String key) {
        // An unparsable key yields null here, which getSavedItems skips; otherwise the pair's
        // first value is the action type and its second the params.
        Pair<Integer, JsonObject> entry = RecordAction.parseActionKey(key);
        return entry != null ? findByKeyWithParams(entry.getFirstInt(), entry.getSecond()) : null;
    }

    public static SmartList<RecordAction> getAvailableItems() {
        // Takes all active actions, removes the saved ones (matched by equals), keeps the
        // available ones the platform shows and wraps each so choosing it saves it.
        ArrayList<RecordAction> allItems = getAllWrapped();

        // Skip the items that are already saved
        allItems.removeAll(getSavedItems());

        // The per-organisation pages and individual pinned surveys from getDynamicItems are not in
        // getAllItems, so they are never offered here; they reach the user only through
        // getSavedItems.
        SmartList<RecordAction> available = new SmartList<RecordAction>();

        for(int i = 0; i < allItems.size(); i ++) {
            RecordAction action = allItems.get(i);

            // Both checks run on the real action, and only actions passing both are wrapped.
            if(action.isAvailable() && SessionManager.isItemVisible(action.getActionType())) {
                available.add(wrapWithDismiss(action));
            }
        }

        return available;
    }

    /**
     * This order is the lookup order for findByKeyWithParams. It differs slightly from the field
     * declarations, with ADD_PROCEDURE placed right after ADD_VACCINATION.
     */
    private static SmartList<RecordAction> getAllItems() {
        SmartList<RecordAction> registry = new SmartList<RecordAction>();

        registry.add(PATIENT_HOME);
        registry.add(FAMILY_RECORDS);
        registry.add(MY_PROGRESS);
        registry.add(NOTIFICATIONS);
        registry.add(CLINIC_LOCATOR);
        registry.add(SETTINGS);
        registry.add(LOGOUT);
        registry.add(PROFILE);
        registry.add(TEST_SCREEN);
        registry.add(NHS_WEBSITE);
        registry.add(ADD_READING);
        registry.add(ADD_CONDITION);
        registry.add(ADD_MEDICATION);
        registry.add(ADD_VACCINATION);
        registry.add(ADD_PROCEDURE);
        registry.add(ADD_ALLERGY);
        registry.add(ADD_NOTE);
        registry.add(ADD_DOCUMENT);
        registry.add(IMPORT_READINGS);
        registry.add(TEMPLATE_LIST);
        registry.add(HELP);
        registry.add(MESSAGES);
        registry.add(APPOINTMENTS);
        registry.add(MEMBERSHIP);
        registry.add(ORGANISATIONS);
        registry.add(ARCHIVED_CONTENT);
        registry.add(DEVELOPMENTAL_FIRSTS);
        registry.add(TEETH);
        registry.add(TEST_REPORTS);
        registry.add(MEDICATION_REQUESTS);
        registry.add(SUMMARY_CARE_RECORD);
        registry.add(RESEARCH);
        registry.add(ORGANISATION_DETAILS);
        registry.add(PINNED_SURVEY);
        registry.add(ID_VERIFICATION);
        registry.add(PHARMACY);
        registry.add(MEDICAL_RECORD);
        registry.add(REPORT_51);
        registry.add(REPORT_52);
        registry.add(REPORT_53);
        registry.add(REPORT_54);
        registry.add(REPORT_55);
        registry.add(REPORT_56);
        registry.add(REPORT_57);
        registry.add(LINK_ACCOUNT);
        registry.add(QUESTIONNAIRES);
        registry.add(LAUNCH_TEMPLATE);
        registry.add(TEMPLATE_TASK);
        registry.add(BOOK_APPOINTMENT);
        registry.add(ONLINE_CONSULTATIONS);
        registry.add(SEND_MESSAGE);
        registry.add(OFFLINE_LIST);
        registry.add(READING_SUBMENU);
        registry.add(ADD_BLOOD_PRESSURE);
        registry.add(MANUAL_ESCALATION);
        registry.add(SCHEDULE_OBS);
        registry.add(PATIENT_WALLET);
        registry.add(PATIENT_GOALS);

        return registry;
    }

    public static SmartList<RecordAction> getAllWrapped() {
        // Feeds getAvailableItems with every fixed action that filterActive keeps, in getAllItems
        // order.
        return RecordAction.filterActive(getAllItems());
    }

    /**
     * notifyChanged dispatches exactly this list: available, unsaved actions sorted by name.
     */
    public static SmartList<RecordAction> getDefaultItems() {
        SmartList<RecordAction> allItems = getAvailableItems();
        allItems.sortBy(RecordAction.BY_NAME);

        return allItems;
    }

    public static SmartList<RecordAction> getVisibleItems() {
        // Unlike getGroupedItems, this applies no filterActive and checks only isVisible. It also
        // excludes ArchivedContentSection by type, so that section can appear in getGroupedItems
        // but never here.
        ArrayList<RecordAction> allItems = SmartList.flattenAll(getGroups());
        SmartList<RecordAction> visibleItems = new SmartList<RecordAction>();

        for(int i = 0; i < allItems.size(); i ++) {
            RecordAction action = allItems.get(i);

            if(action.isVisible() && !(action instanceof ArchivedContentSection)) {
                visibleItems.add(action);
            }
        }

        return visibleItems;
    }

    private static SmartList<String> getDefaultSavedKeys() {
        SmartList<String> defaults = new SmartList<String>();

        // Used only when the preference doesn't exist yet: GP mode seeds ["23", "32"], otherwise
        // ["32"]. Switching GP mode later doesn't change a preference already saved.
        if(AccessRules.isGpMode()) {
            defaults.add(String.valueOf(23));
        }

        defaults.add(String.valueOf(32));

        return defaults;
    }

    public static SmartList<SmartList<RecordAction>> getGroupedItems() {
        ArrayList<SmartList<RecordAction>> groups = getGroups();
        SmartList<SmartList<RecordAction>> actions = new SmartList<SmartList<RecordAction>>();

        for(int i = 0; i < groups.size(); i ++) {
            SmartList<RecordAction> group = groups.get(i);
            SmartList<RecordAction> filtered = RecordAction.filterActive(group);

            // Empty groups are dropped, so positions shift. For example, if none of TEST_REPORTS,
            // TEST_SCREEN and QUESTIONNAIRES is active, only three groups come back.
            if(!filtered.isEmpty())
                actions.add(filtered);
        }

        return actions;
    }

    private static SmartList<SmartList<RecordAction>> getGroups() {
        // Four groups in menu order, holding 25 of the fixed actions. The rest, such as the add
        // actions and the report tabs, never appear in getGroupedItems or getVisibleItems.
        SmartList<RecordAction> group1 = new SmartList<RecordAction>();
        group1.add(PATIENT_HOME);
        group1.add(NOTIFICATIONS);
        group1.add(MESSAGES);
        group1.add(APPOINTMENTS);
        group1.add(MEDICATION_REQUESTS);
        group1.add(MEDICAL_RECORD);
        group1.add(SUMMARY_CARE_RECORD);
        group1.add(DEVELOPMENTAL_FIRSTS);
        group1.add(TEETH);
        group1.add(MY_PROGRESS);
        group1.add(PATIENT_GOALS);
        group1.add(CLINIC_LOCATOR);
        group1.add(FAMILY_RECORDS);
        group1.add(ORGANISATIONS);
        group1.add(PATIENT_WALLET);
        group1.add(MEMBERSHIP);

        SmartList<RecordAction> group2 = new SmartList<RecordAction>();
        group2.add(ID_VERIFICATION);
        group2.add(LINK_ACCOUNT);
        group2.add(SETTINGS);
        group2.add(HELP);
        group2.add(LOGOUT);

        SmartList<RecordAction> group3 = new SmartList<RecordAction>();
        group3.add(ARCHIVED_CONTENT);

        SmartList<RecordAction> group4 = new SmartList<RecordAction>();
        group4.add(TEST_REPORTS);
        group4.add(TEST_SCREEN);
        group4.add(QUESTIONNAIRES);

        return SmartList.of(group1, group2, group3, group4);
    }

    public static SmartList<RecordAction> getDynamicItems() {
        // Order is RESEARCH, organisation pages by name, downloaded pinned surveys by name, then
        // ONLINE_CONSULTATIONS, and mergeWithDefaults keeps this order when it prepends them. All
        // but RESEARCH and ONLINE_CONSULTATIONS are new objects on each call.
        SmartList<RecordAction> dynamicItems = new SmartList<RecordAction>();
        dynamicItems.add(RESEARCH);
        addSurveyItems(dynamicItems);
        addPinnedSurveyItems(dynamicItems);
        dynamicItems.add(ONLINE_CONSULTATIONS);
        return dynamicItems;
    }

    public static SmartList<RecordAction> getSavedItems() {
        Preference2 pref = AppState.findItemByType(22L);

        // On first use the preference is created and saved with the default keys, which lets
        // addToSavedList and removeFromSaved read it without checking.
        if(pref == null) {
            pref = Preference2.createPreference(22L);
            SmartList<String> defaults = getDefaultSavedKeys();

            pref.setStringList(defaults);
            AppState.saveItem(pref);
        }

        ArrayList<String> savedItemKeys = pref.getStringListValues();
        SmartList<RecordAction> savedItems = new SmartList<RecordAction>();

        for(int i = 0; i < savedItemKeys.size(); i ++) {
            RecordAction action = parseItem(savedItemKeys.get(i));

            // Keys whose action can't be resolved or isn't available are skipped but left in the
            // preference, so they show again once the action becomes available.
            if(action != null && action.isAvailable()) {
                savedItems.addNonNull(action);
            }
        }

        // Merging happens before filterActive, so dynamic items are filtered too, and the result
        // lists unsaved dynamic items ahead of saved ones.
        mergeWithDefaults(savedItems);

        return RecordAction.filterActive(savedItems);
    }

    public static void removeFromSaved(RecordAction action) {
        // Because mergeWithDefaults prepends every dynamic item whose key is missing, removing a
        // dynamic item's key does not make it disappear; it only moves that item to the front on
        // the next getSavedItems call.
        Preference2 pref = AppState.findItemByType(22L);
        SmartList<String> keys = pref.getStringListValues();

        keys.remove(action.actionKey());
        pref.setStringList(keys);
        AppState.saveItem(pref);
    }

    public static void notifyChanged(Object token) {
        // Rebuilds getDefaultItems on every call, which re-reads the saved preference and the
        // fixed action list.
        CommandQueue2.dispatchAll(getDefaultItems(), token);
    }
}
