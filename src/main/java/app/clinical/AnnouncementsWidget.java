/*
 * Shows a card of announcements and rotates through them on a timer. The announcements come from
 * two cached app-state strings and from the notification message of each care episode's owning
 * organisation. init creates and schedules a timer task and then loads the announcements. Each
 * time the task runs, it posts a step to the UI thread that moves the panel to the next index and
 * wraps back to zero. The widget hides itself when no announcement was added, and rotation ends
 * when the widget is uninitialised, hidden or the panel reports user interaction.
 */
package app.clinical;

public class AnnouncementsWidget extends AbstractCompoundWidget {
    private SafeTimerTask refreshTimer = null;
    private IndexedComponent announcementPanel = null;

    public AnnouncementsWidget(Screen screen) {
        super(screen);
        initLayout();
    }

    /**
     * Builds one announcement row and hands it to the panel. The row holds a small title with the
     * organisation name, or the translated default name when org is null, above the message
     * rendered as HTML.
     */
    private void addAnnouncement(String message, Organisation org) {
        Screen screen = getScreen();
        RowWrapper annoucementRow = new RowWrapper(screen, LayoutContainer.Orientation.VERTICAL);

        annoucementRow.setBackgroundColour(Colour.OFF_WHITE);
        annoucementRow.setStretchColumn(2);

        StyledText header = screen.createTextWithLines(0);
        header.setStyle(StyledText.TextStyle.TITLE_SMALL);
        String defaultName = Localizer.translateSimple("Airmid");
        String name = org != null ? org.getName() : defaultName;
        header.setText(name);

        annoucementRow.addChild(header);
        annoucementRow.addChild(screen.createHtmlWidgetWithHint(message));

        announcementPanel.addInputListener(annoucementRow);
    }

    private void loadAnnouncements(){
        announcementPanel.refresh();

        String midwifeNumber = AppState.getCachedNumber();
        // Null or empty cached strings are skipped, so only non-blank messages become rows.
        if(!StringUtils.isNullOrEmpty(midwifeNumber)) {
            addAnnouncement(midwifeNumber, null);
        }

        String serverMessage = AppState.getCachedValue();
        if(!StringUtils.isNullOrEmpty(serverMessage)) {
            addAnnouncement(serverMessage, null);
        }

        Patient foregroundPatient =  Session.getForegroundPatient();
        SmartList<CareEpisode> careEpisodes = foregroundPatient.getCareEpisodes();
        // Sorting with chronologicalComparator fixes the order in which organisation rows are
        // added, and so the order of rotation.
        careEpisodes.sortBy(CareEpisode.chronologicalComparator);
        for (int i = 0; i < careEpisodes.size(); i++) {
            Organisation organisation =  careEpisodes.get(i).getOwningOrganisation();
            String organisationMessage = organisation.getSpineSettings().getPermNotificationMessage();
            if(!StringUtils.isNullOrEmpty(organisationMessage)) {
                addAnnouncement(organisationMessage, organisation);
            }
        }

        // With no children the widget hides itself, and advanceAnnouncement then sees getVisible
        // false and cancels the timer the next time it runs.
        setVisible(!CollectionUtils.isNullOrEmpty(announcementPanel.getChildren()));
    }

    /**
     * Can be called repeatedly: a null timer is skipped, and the field is cleared so a later call
     * does nothing.
     */
    private void stopRefreshTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    private void advanceAnnouncement() {
        // The timer task does not run this on the UI thread itself, so the index change is posted
        // to the UI thread.
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if((isInitialised() && getVisible() && !announcementPanel.getHasHadUserInteraction())) {
                    // Example: with three rows and current index 2, nextIndex 3 is not below size
                    // 3, so it wraps to 0.
                    int nextIndex =  announcementPanel.getCurrentIndex() + 1;
                    if (nextIndex >= announcementPanel.getChildren().size()) {
                        nextIndex = 0;
                    }
                    announcementPanel.setCurrentIndex(nextIndex);
                }
                else{
                    // Any failed condition ends rotation for good; only the next init creates a
                    // new timer.
                    stopRefreshTimer();
                }
            }
        });
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer tl = HomeScreen.buildHeaderCard(screen, "Announcements", "announcements");
        // The panel is stored in the field here, and loadAnnouncements, addAnnouncement and
        // advanceAnnouncement all use it without a null check.
        announcementPanel = screen.createPopup();

        tl.addChild(announcementPanel);

        return tl;
    }

    @Override
    public void init() {
        super.init();

        // The timer is armed before loadAnnouncements, so it exists even when nothing is loaded;
        // in that case the widget is hidden and the first run cancels it.
        refreshTimer = new SafeTimerTask() {
            @Override
            public void doWork() {
                advanceAnnouncement();
            }
        };
        // Both timing arguments are 6000, and each run of the task calls advanceAnnouncement.
        TaskScheduler.scheduleTask(refreshTimer, 6000, 6000);

        loadAnnouncements();
    }

    @Override
    public void uninit() {
        super.uninit();
        // Cancelling here stops further runs from posting UI work after teardown.
        stopRefreshTimer();
    }

}
