/*
 * Shows the patient's messages in two tabs and starts new messages. startNewMessage checks that
 * the account is verified and the network status is allowed, then groups recipients (staff roles
 * and teams) by organisation. With one organisation it goes straight to the recipient list; with
 * several it asks first. openOrganisationMessages sorts recipients with teams first and opens a
 * new task addressed to the chosen recipient. "Mark all as read" only reloads both tab pages.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Comparator;

public class MessagesScreen extends Screen {
    /** Teams before staff roles, otherwise the default order */
    private static final Comparator<LabelledCode> messageOrder = new Comparator<LabelledCode>() {
        @Override
        public int compare(LabelledCode a, LabelledCode b) {
            if (a instanceof Team && b instanceof StaffRole) {
                return -1;
            } else if (a instanceof StaffRole && b instanceof Team) {
                return 1;
            }
            // Any pair other than a Team with a StaffRole uses the default order.
            return LabelledCode.DEFAULT_ORDER.compare(a, b);
        }
    };
    /**
     * Built in createLayout, which must run before isInboxSelected or markAllAsRead.
     */
    private StatusFilteredListPage inbox = null, unreadMessages = null;
    private ScreenContainer tabs = null;

    public MessagesScreen() {
        setTitleFormatted("Messages");
    }

    private static MultiValueMap<String, SmartList<LabelledCode>> groupMessagesByOrganisation(Patient patient) {
        SmartList<StaffRole> roles = patient.getTaskRecipients();
        SmartList<Team> teams = patient.getTeams();
        // Roles and teams are grouped by their organisation id, and the two groupings are merged
        // into one map.
        MultiValueMap map = MultiValueMap.mergeGroups(MultiValueMap.groupBy(roles, StaffRole.ORG_ID_KEY), MultiValueMap.groupBy(teams, Team.ORG_ID_KEY));
        ArrayList<CareEpisode> episodes = patient.getActiveCareEpisodesFiltered(false);
        for (int i = 0; i < episodes.size(); i++) {
            CareEpisode current = episodes.get(i);
            String organisationUid = current.getTransferredToOrgId();
            if (!map.containsKey(organisationUid)) {
                //Organisations with an episode but no recipients still get an (empty) entry
                map.put(organisationUid, new SmartList<LabelledCode>());
            }
        }
        return map;
    }

    /**
     * Reloads both lists.
     */
    private void markAllAsRead() {
        inbox.reloadRecords();
        unreadMessages.reloadRecords();
    }

    /**
     * Starts a new message: checks the account is verified and online, picks the organisation (asking when there
     * is more than one), then lets the user pick a recipient.
     */
    public static void startNewMessage() {
        Patient patient = Session.getBackgroundPatient();
        // Unverified accounts are stopped before any network or organisation check.
        if (!patient.isMultiUnitPatient()) {
            Dialogs.showLegacyMessage("You cannot message anyone as your account has not been verified.");
            return;
        }
        int networkStatus = AppState.getPermanentOfflineStatus();
        // Only network statuses 0 and 15 let a message be started.
        if (networkStatus != 0 && networkStatus != 15) {
            Dialogs.showLegacyLocalizedKeyed("You cannot message anyone as you are offline.");
            return;
        }
        MultiValueMap<String, SmartList<LabelledCode>> groups = groupMessagesByOrganisation(patient);
        SmartList<String> organisations = groups.keyList();
        int totalOrganisations = organisations.size();
        // With no organisations there is nothing to pick, so a message is shown instead.
        if (totalOrganisations == 0) {
            Dialogs.showLegacyDefaultKeyed(OnlinePatientAccess.getNoOrganisationsMessage(512L));
        } else if (totalOrganisations == 1) {
            // With exactly one organisation the picker is skipped.
            String firstId = organisations.getSingle();
            openOrganisationMessages(patient.findOrganisation(firstId), groups.get(firstId));
        } else {
            // Only organisations the patient has for these keys are offered, sorted by the default
            // order.
            SmartList<Organisation> availableOrganisations = patient.getOrganisationsFor(organisations);
            SmartList<KeyValueItem<Organisation, String>> orgChoices = KeyValueItem.fromItems(availableOrganisations);
            orgChoices.sortBy(LabelledCode.DEFAULT_ORDER);
            AppFacade.getController().pickFromList(Localizer.translateSimple("Select an Organisation"), orgChoices, new Consumer<Organisation>() {
                @Override
                public void accept(Organisation selected) {
                    // The recipient group is looked up by the chosen organisation's ODS id.
                    String selectedOdsId = selected.getOdsId();
                    openOrganisationMessages(selected, groups.get(selectedOdsId));
                }
            });
        }
    }

    private static void openOrganisationMessages(Organisation organisation, SmartList<LabelledCode> recipients) {
        String titleOrganisation = organisation.getName();
        // Null or empty recipients, as for organisations added only from an episode, show the
        // disabled message instead of a list.
        if (SmartList.isNullOrEmpty(recipients)) {
            Dialogs.showLegacyDefaultKeyed(OnlinePatientAccess.getDisabledMessage(organisation, 512L));
        } else {
            SmartList<LabelledCode> sorted = new SmartList<LabelledCode>(recipients);
            sorted.sortBy(messageOrder);
            SmartList<KeyValueItem<LabelledCode, String>> choices = KeyValueItem.fromItems(sorted);
            AppFacade.getController().pickFromList(titleOrganisation, choices, new Consumer<LabelledCode>() {
                @Override
                public void accept(LabelledCode recipient) {
                    // The new task is marked dirty and set to the background patient before it
                    // opens for the chosen recipient.
                    ClinicalTask task = ClinicalTask.createDefaultTask();
                    task.setDirty(true);
                    task.setPatient(Session.getBackgroundPatient());
                    ConversationUpdateScreen.openTaskFor(task, recipient);
                }
            });
        }
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        SmartList<MenuEntry> result = new SmartList<MenuEntry>();
        // Shown only in the overflow menu; its name is the key handleUnknownAction matches.
        MenuEntry markAsRead = MenuEntry.createFromName("", "Mark all as read", MenuEntry.Visibility.OVERFLOW_ONLY, false);
        result.add(markAsRead);
        return result;
    }

    public boolean isInboxSelected() {
        int index = tabs.getCurrentScreenIndex();
        // True only while the current tab is the inbox page.
        Screen current = tabs.getScreen(index);
        return current == inbox;
    }

    @Override
    public boolean handleUnknownAction(String key) {
        boolean result;
        if (key.equals("New Message")) {
            MessagesScreen.startNewMessage();
            result = true;
        } else if (key.equals("Mark all as read")) {
            markAllAsRead();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public ViewItem createLayout() {
        // The false and true flags set up the inbox page and the unread page, and the tabs follow
        // the order they are added in.
        inbox = new StatusFilteredListPage(false);
        unreadMessages = new StatusFilteredListPage(true);
        tabs = createTabScreen(ScreenContainer.TabStyle.TABS_TOP);
        tabs.addScreen(inbox, null);
        tabs.addScreen(unreadMessages, null);
        showSnackbarTx("New Message", "pat_messages");
        return tabs;
    }
}
