/*
 * Root screen that shows the patient record as bottom tabs: one per navigation action visible when
 * the layout is built, plus an overview page first when obs mode is on. One shared instance keeps
 * navigationId, the tab to show. openAtNavigationId and setCurrentScreenNavigationId write it,
 * hideFabButton selects the matching tab, and refresh stores the id of whichever tab is current.
 * The floating button or snackbar dispatches a command queue built from app mode flags, and
 * actions not handled here go to the current tab. When the screen finishes outside the patient
 * app, the foreground patient is checked for unsaved records and then persisted.
 */
package app.clinical;

import java.util.ArrayList;

public class MedicalRecordScreen extends Screen implements Refreshable, ValueReceiver {
    /**
     * Created eagerly and shared by getInstance and openAtNavigationId, so navigationId carries
     * over between openings.
     */
    private static MedicalRecordScreen instance = new MedicalRecordScreen();

    private ScreenContainer navigator = null;
    /**
     * One ShowcaseScreen per navigation action, built once in the constructor and reused by every
     * createLayout.
     */
    private SmartList<ShowcaseScreen> screens = new SmartList<ShowcaseScreen>();
    /**
     * Holds a navigation action id, or -1 when the current tab is not a ShowcaseScreen;
     * findScreenIndex maps -1 to the first tab.
     */
    private int navigationId = 52;

    public MedicalRecordScreen() {
        setTitleFormatted("Medical Record");

        ArrayList<NavigationAction> list = NavigationAction.getNavigationActions();

        for (int i = 0; i < list.size(); i++) {
            NavigationAction action = list.get(i);
            screens.add(new ShowcaseScreen(action));
        }
        setRootScreen(true);
        Session.addListener(this);
    }

    private Screen getCurrentPage() {
        // Requires createLayout to have run and a tab to be selected. getSearchToolbarButton
        // checks both first, while refresh and handleUnknownAction rely on them.
        int currentScreenIndex = navigator.getCurrentScreenIndex();

        return navigator.getScreen(currentScreenIndex);
    }

    private void openAmendWardStayNotes() {
        AmendWardStayNotesScreen.open();
    }

    public static void openAtNavigationId(int navigationId) {
        MedicalRecordScreen screen = getInstance();
        // Set before the screen opens, so the title chosen in createLayout and the tab selected in
        // hideFabButton both use the requested id.
        screen.navigationId = navigationId;
        ScreenRouter.openScreen(screen);
    }

    private void discardUnsavedRecords(Patient patient) {
        // Users with the save right skip the pass below entirely.
        if (AccessRight.canSavePatientRecords()) {
            return;
        }
        patient.forEachEntities(new Consumer<SmartList<?>>() {
            @Override
            public void accept(SmartList<?> records) {
                SmartList recordsToKeep = new SmartList();
                if (!SmartList.isNullOrEmpty(records)) {
                    for (int i = 0; i < records.size(); i++) {
                        Object record = records.get(i);
                        if (record instanceof AbstractEventLink) {
                            AbstractEventLink eventLink = (AbstractEventLink) record;
                            // Event links count when they are dirty or were created in insert mode
                            // during this save.
                            if (eventLink.getDirty() ||
                                eventLink.getInsertModeCreatedThisSave()) {
                                recordsToKeep.add(eventLink);
                            }
                        }
                        else if (record instanceof ClinicalEntity) {
                            ClinicalEntity entity = (ClinicalEntity) record;
                            boolean dirty = entity.getDirty();
                            // Entities with a unique id also count when getSavedToSystmOne returns
                            // false; those without one count only when dirty.
                            if (entity.getUniqueId() != null) {
                                dirty |= !entity.getSavedToSystmOne();
                            }

                            if (dirty) {
                                recordsToKeep.add(entity);
                            }
                        }
                    }
                    // The warning is raised once per entity list that has a counted record, so
                    // several lists can each show it.
                    if (!SmartList.isNullOrEmpty(recordsToKeep)) {
                        Dialogs.showLegacyShort("You do not have the user access right to save patients, so none of the data recorded in this session will be saved.");
                    }
                }
            }
        });
    }


    public static MedicalRecordScreen getInstance() {
        return instance;
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();
        navigator.setScreenChangeListener(this);
        // Selects the tab matching the stored navigationId, or the first tab when none matches.
        final int screenIndex = findScreenIndex(navigationId);
        navigator.setCurrentScreenIndex(screenIndex);
    }

    @Override
    public void onValueChanged(Patient foregroundPatient) {
        if (AppState.isPatientApp()) {
            return;
        }

        // Outside the patient app, this is a root screen only while a foreground patient exists.
        this.setRootScreen(foregroundPatient != null);
    }

    @Override
    public void showFabButton() {
        super.showFabButton();
        navigator.clearScreens();
        for (int i = 0; i < navigator.getScreenCount(); i++) {
            navigator.getScreen(i).showFabButton();
        }
    }

    public CommandQueue2 getAddContentActions() {
        CommandQueue2 actions = new CommandQueue2();

        if (ObsMode.isObsEnabled()) {
            actions.add(ActionRegistry.ITEM_BC);
            actions.add(ActionRegistry.ITEM_BD);
            // The Amend Ward Stay Notes name queued here is the one handleUnknownAction routes to
            // openAmendWardStayNotes.
            actions.enqueueFor(this, "Amend Ward Stay Notes");
        }
        if (AppState.isPatientApp()) {
            actions.add(ActionRegistry.ITEM_K);
            actions.add(ActionRegistry.ITEM_BB);
            actions.add(ActionRegistry.ITEM_L);
            actions.add(ActionRegistry.ITEM_M);
            actions.add(ActionRegistry.ITEM_N);
            actions.add(ActionRegistry.ITEM_O);
            actions.add(ActionRegistry.ITEM_Y);
        }

        // ITEM_P and ITEM_S are added in every mode; the other items depend on obs mode, the
        // patient app or Brigid mode.
        actions.add(ActionRegistry.ITEM_P);

        if (AppState.isPatientApp()) {
            actions.add(ActionRegistry.ITEM_Q);
            actions.add(ActionRegistry.ITEM_R);
        }

        if (AppState.isBrigidMode()) {
            actions.add(ActionRegistry.ITEM_AZ);
            actions.add(ActionRegistry.ITEM_BA);
        }
        actions.add(ActionRegistry.ITEM_S);

        if (AppState.isBrigidMode()) {
            actions.add(ActionRegistry.ITEM_AY);
        }
        return actions;
    }

    @Override
    public boolean getDemographicsBannerStartsExpanded() {
        return ObsMode.isObsEnabled();
    }

    @Override
    public Runnable getRunnableToRunAfterFinishScreen() {
        // The patient app gets no work after finishing, so its foreground patient is neither
        // checked nor persisted here.
        if (AppState.isPatientApp()) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                Logger.log("Discarding patient");
                Patient patient = Session.getForegroundPatient();
                if (patient!=null) {
                    discardUnsavedRecords(patient);
                    // Runs after the check whether or not it showed a warning.
                    Session.persistPatient(patient, false);
                }
            }
        };
    }

    @Override
    protected MenuEntry getSearchToolbarButton() {
        // The navigator is null until createLayout runs and the index is -1 when no tab is
        // selected; either case gives no search button.
        if (navigator == null || navigator.getCurrentScreenIndex() == -1) {
            return null;
        }
        Screen currentPage = getCurrentPage();
        if (currentPage instanceof ShowcaseScreen) {
            ShowcaseScreen showcaseScreen = (ShowcaseScreen) currentPage;
            return showcaseScreen.getSearchToolbarButton();
        }
        return null;
    }

    @Override
    public void refresh() {
        Screen currentPage = getCurrentPage();
        setTitle(currentPage.getTitle());
        updateMenu();

        if (currentPage instanceof ShowcaseScreen) {
            ShowcaseScreen showcaseScreen = (ShowcaseScreen)currentPage;
            // Remembers the shown tab so a later createLayout or hideFabButton returns to it;
            // other kinds of tab store -1.
            navigationId = showcaseScreen.getNavigationActionId();

            showcaseScreen.scrollToPendingEvent();
        } else {
            navigationId = -1;
        }
    }

    public int findScreenIndex(final int navigationId) {
        // Example: id -1 skips the search and gives 0, and an id that matches no visible
        // ShowcaseScreen also gives 0, so the result is never -1.
        if (navigationId > -1) {
            for (int index = 0; index < navigator.getScreenCount(); index++) {
                Screen screen = navigator.getScreen(index);
                if (screen instanceof ShowcaseScreen) {
                    ShowcaseScreen showcaseScreen = (ShowcaseScreen) screen;

                    if (showcaseScreen.getNavigationActionId() == navigationId) {
                        return index;
                    }
                }
            }
        }

        return 0;
    }

    public void scrollToEvent(EventGroup event) {
        boolean found = false;

        // Picks the first tab whose page model is a JournalInfiniteScrollSettings, hands it the
        // event and selects it; no other tab is given the event.
        for (int i = 0; i < navigator.getScreenCount(); i++) {
            Screen screen = navigator.getScreen(i);

            if (screen instanceof ShowcaseScreen) {
                ShowcaseScreen showcaseScreen = (ShowcaseScreen) screen;
                NavigationAction pageModel = showcaseScreen.getPageModel();

                if (pageModel instanceof JournalInfiniteScrollSettings) {
                    showcaseScreen.setEventWrapperToScrollTo(event);
                    navigator.setCurrentScreenIndex(i);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            Logger.logWarning("Trying to scroll to event in full record, but I can't find the right tab");
        }
    }

    @Override
    public boolean handleUnknownAction(String e) {
        // Add Data is the patient-app snackbar action and Actions the floating-button action set
        // in createLayout, and both dispatch the same queue.
        if (e.equals("Add Data") || e.equals("Actions")) {
            getAddContentActions().dispatch(getFloatingActionButton());
        }
        else if (e.equals("Amend Ward Stay Notes")) {
            openAmendWardStayNotes();
        }
        else {
            // Unmatched actions go to the current tab and its result is returned; the actions
            // handled above return true.
            return getCurrentPage().handleUnknownAction(e);
        }


        return true;
    }





    public void setCurrentScreenNavigationId(int navigationId) {
        this.navigationId = navigationId;
    }

    @Override
    public Object fetchRefreshData() {
        return null;
    }

    @Override
    public boolean getRefreshable() {
        return false;
    }

    @Override
    public void onRefreshResult(Object result) {
        // Do nothing...
    }


    @Override
    public ViewItem createLayout() {
        // A new navigator is built on each layout, and hidden navigation actions get no tab, so a
        // tab's index can differ from its position in screens.
        navigator = createTabScreen(ScreenContainer.TabStyle.TABS_BOTTOM_NO_LABELS);

        if (ObsMode.isObsEnabled()) {
            navigator.addScreen(new PatientOverviewPage(), "home");
        }
        for (int i = 0; i < screens.size(); i++) {
            ShowcaseScreen showcaseScreen = screens.get(i);
            // Each reused ShowcaseScreen is marked not current and has its search cleared before
            // it may be added again.
            showcaseScreen.setIsCurrentTab(false);
            showcaseScreen.resetSearch();
            if (NavigationAction.isVisible(showcaseScreen.getNavigationActionId())) {
                navigator.addScreen(showcaseScreen, showcaseScreen.getIconName());
            }
        }
        if (AppState.isPatientApp()) {
            showSnackbarTx("Add Data", "pat_my_full_history");
        }
        else {
            setFloatingActionButtonTx("Actions");
        }

        int screenIndex = findScreenIndex(navigationId);

        if (screenIndex > -1) {
            this.setTitle(navigator.getScreen(screenIndex).getTitle());
        }
        return navigator;
    }
}
