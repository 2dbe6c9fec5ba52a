/*
 * An abstract, searchable list of notifications that can be swiped away singly or dismissed all at
 * once. Subclasses supply the notifications, their visibility test, row layouts and binding. While
 * the screen is active (hideFabButton), it listens for entity types 37 and 5 and for connectivity
 * changes, and showFabButton removes both listeners. Entity changes arrive in storablesUpdated on
 * the UI thread and update the adapter row by row, and refreshItems rebuilds the whole list.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Shows a list of notifications, which can be dismissed.
 */
public abstract class NotificationsScreen extends SearchableListScreen<NotificationsScreen.NotificationAdapter> implements StorableListener, ConnectivityListener {
    /**
     * If set, scroll to this notification when the screen is shown.
     */
    private Dated notificationToScrollTo = null;

    /**
     * Create a new NotificationsScreen with the default title.
     */
    public NotificationsScreen() {
        setTitleFormatted("Notifications");
    }

    /**
     * Popup a confirmation dialog on how to proceed with dismiss all action
     */
    private void confirmDismissAll() {
        final Startable discard = new Startable() {
            @Override
            public void onStart() {
                // Listeners are removed while clearing so each removal does not trigger its own
                // update. One refresh rebuilds the list before they are added back.
                unregisterListeners();
                clearNotifications();
                refreshItems();
                registerListeners();
            }

            @Override
            public void onStop() {
            }

        };

        Dialogs.showLegacyYesNoAction(discard, "Are you sure that you want to dismiss all notifications?", new SmartList());
    }

    private void updateNotificationList() {
        // Every notification, including hidden ones, is marked as seen when the screen is
        // activated.
        ClinicalTask.markAllSeen(getNotifications());
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();
        getListView().setHasDivider(false);
        // Seen-marking and listener registration happen before the refresh, so updates made after
        // the refresh still reach the list.
        updateNotificationList();
        registerListeners();
        ApiClient.registerObserver(this);
        refreshItems();
        if (notificationToScrollTo != null) {
            // Scrolling waits until refreshItems has filled the adapter.
            scrollToItem(notificationToScrollTo);
            notificationToScrollTo = null;
        }
    }

    protected void registerListeners() {
        // Entity types 37 and 5 must match those in unregisterListeners, or listeners stay
        // registered.
        DatabaseService.getInstance().addEntityListener(this, 37);
        DatabaseService.getInstance().addEntityListener(this, 5);
    }

    @Override
    protected NotificationsScreen.NotificationAdapter createAdapter() {
        return new NotificationsScreen.NotificationAdapter(this);
    }

    protected void refreshItems() {
        NotificationAdapter adapter = getListAdapter();
        SmartList<Dated> notifications = getNotifications();
        SmartList<Dated> visibleNotifications = new SmartList<>();
        for (int i = 0; i < notifications.size(); i++) {
            Dated notification = notifications.get(i);
            if (isNotificationVisible(notification)) {
                visibleNotifications.add(notification);
            }
        }
        adapter.setItems(visibleNotifications);
        // The offline banner is shown when the key store reports it is not online.
        setHeaderVisible(!AppState.getKeyStore().isOnline());
    }

    protected void unregisterListeners() {
        DatabaseService.getInstance().removeEntityListener(this, 37);
        DatabaseService.getInstance().removeEntityListener(this, 5);
    }

    @Override
    public void showFabButton() {
        super.showFabButton();
        unregisterListeners();
        ApiClient.removeObserver(this);
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        SmartList<MenuEntry> list = new SmartList();
        // These labels are also the action IDs tested in handleUnknownAction, so the two must
        // change together.
        list.add(MenuEntry.createFromName("", "Dismiss all", MenuEntry.Visibility.OVERFLOW_ONLY, false));
        // The test-notification entry appears only in the development environment.
        if (AppState.isDevEnvironment()) {
            list.add(MenuEntry.createFromName("", "Office: Create test notification", MenuEntry.Visibility.OVERFLOW_ONLY, false));
        }
        return list;
    }

    @Override
    public void goneOffline() {
        setHeaderVisible(true);
    }

    @Override
    public void goneOnline() {
        setHeaderVisible(false);
    }

    @Override
    public void gonePermanentlyOffline() {
        setHeaderVisible(true);
    }

    @Override
    public boolean handleUnknownAction(String uid) {
        if (uid.equals("Dismiss all")) {
            confirmDismissAll();
            return true;
        }
        else if (uid.equals("Office: Create test notification")) {
            // A test notification is saved like a real one, so the entity listener adds it to the
            // list.
            final Notification2 notification2 = Notification2.createNewChecked(true);
            notification2.setMessage("Test notification");
            notification2.setType(1);
            DatabaseService.getInstance().saveStorable(notification2);
            return true;
        }
        return false;
    }

    public void setNotificationToScrollTo(final Dated notificationToScrollTo)
    {
        this.notificationToScrollTo = notificationToScrollTo;
    }

    @Override
    public void storablesUpdated(SmartList<? extends Storable> list)
    {
        final ArrayList<Dated> listItems = getListAdapter().getItems();
        for (int i = 0; i < list.size(); i++)
        {
            Storable storable = (Storable)list.get(i);
            // Only Dated storables can appear in the list; all others are skipped.
            if(!(storable instanceof Dated))
                continue;
            Dated notification = (Dated)storable;
            int position = listItems.indexOf(notification);
            boolean isNotificationVisible = isNotificationVisible(notification);
            if(isNotificationVisible)
            {
                // A newly visible notification is inserted at the top. One already listed is
                // replaced in place.
                if(position == -1)
                {
                    getListAdapter().addItemAt(0, notification);
                }
                else {
                    getListAdapter().setItemAt(position, notification);
                }
            }
            else if(position > -1)
            {
                getListAdapter().removeItemAt(position);
            }
        }
    }

    @Override
    protected ViewItem createHeader() {
        // The header is a horizontal banner with an offline cloud icon and a warning text. Its
        // visibility is set by refreshItems and the connectivity callbacks.
        LayoutContainer offlineWindow = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        offlineWindow.setPadding(Spacing.TINY, Spacing.NONE, Spacing.TINY, Spacing.NONE);
        offlineWindow.addChild(createImageButton("offline_cloud", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY));
        offlineWindow.addChild(createTextWithLines("You are currently offline. Notifications may not be up to date.", 0));
        return offlineWindow;
    }

    @Override
    public boolean mustNotifyOnUiThread()
    {
        // Notifications must arrive on the UI thread because storablesUpdated edits the list
        // adapter directly.
        return true;
    }

    /**
     * Create a ViewItem for the screen's list items.
     * @param type List item id.
     * @return ViewItem.
     */
    protected abstract ViewItem createItemLayout(int type);

    /**
     * Remove all notifications displayed by the screen.
     */
    protected abstract void clearNotifications();

    /**
     * Return the notifications shown by the screen.
     * @return Notification objects.
     */
    protected abstract SmartList<Dated> getNotifications();

    /**
     * Show the notification in the ViewItem.
     * @param item ViewItem to bind.
     * @param notification Notification.
     */
    protected abstract void bindNotification(ViewItem item, Dated notification);

    /**
     * Return true if the specified notification should be listed in the screen.
     * @param notification Notification to check.
     * @return True if the notification should be shown.
     */
    protected abstract boolean isNotificationVisible(Dated notification);

    /**
     * Adapter for the screen's notifications.
     */
    protected static class NotificationAdapter extends ListAdapter<ViewItem, Dated> {
        public NotificationAdapter(Screen screen) {
            super(screen, new SmartList());
        }

        @Override
        public void onItemSwiped(final Dated item, final int position) {
            // Swiping asks for confirmation. onStart finishes the item, and onStop rebinds the row
            // at that position so the swiped view is redrawn.
            Startable dismiss = new Startable() {
                @Override
                public void onStart() {
                    item.finish();
                }

                @Override
                public void onStop() {
                    notifyItemChanged(position);
                }
            };
            Dialogs.showLegacyYesNoAction(dismiss, "Are you sure you want to dismiss this notification?", new SmartList<>());
        }

        @Override
        public void bindItem(ViewItem view, Dated item) {
            // Binding and layout are delegated to the owning screen, so subclasses control row
            // appearance.
            NotificationsScreen screen = (NotificationsScreen)getScreen();
            screen.bindNotification(view, item);
        }

        @Override
        public String getGhostText() {
            return Localizer.translateSimple("There are no notifications to display");
        }

        @Override
        public ViewItem createLayout(Screen screen, int type) {
            NotificationsScreen s = (NotificationsScreen)screen;
            return s.createItemLayout(type);
        }

        @Override
        public boolean getSwipeable() {
            return true;
        }

        @Override
        public boolean isDraggable() {
            return true;
        }
    }
}
