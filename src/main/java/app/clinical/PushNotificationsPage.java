package app.clinical;

/**
 * Widget showing a linked device and its push notification setting
 */
public class PushNotificationsPage
    extends AbstractCompoundWidget
    implements Marker, FilterChangeListener
{
    //==============================================================================================
    // STATE
    //==============================================================================================
    /** Device context backing the settings and this link */
    private DeviceContext settings = null;

    /** Does the user allow notifications to be pushed? */
    private boolean allowPushNotifications = false;

    /** Ui for setting {@link #allowPushNotifications} */
    private LabelledView toggle = null;

    //==============================================================================================
    // CONSTRUCTION
    //==============================================================================================
    /**
     * Wrap a record of user chosen push notification settings
     * @param p parent screen that is shown
     * @param settings that backs the widget
     */
    public PushNotificationsPage(Screen p, DeviceContext settings)
    {
        super(p);

        this.settings = settings;
        // Seeded from the stored setting before the layout is built, so the toggle starts in step
        // with the device context.
        this.allowPushNotifications = settings.isPushNotificationEnabled();

        initLayout();
    }

    //==============================================================================================
    // METHODS
    //==============================================================================================
    /**
     * Action to perform when the toggle is pressed to change the setting
     */
    private void updateNotificationSetting()
    {
        // The stored setting is only changed after the server confirms. If it already equals the
        // local value, nothing was changed and no request is sent. This value is also the one
        // restored if the update fails.
        boolean enabled = settings.isPushNotificationEnabled();
        if (enabled == allowPushNotifications)
        {
            // Do nothing, the user has tapped somewhere in the view
            return;
        }
        // The setting needs saving
        BackgroundTasks.execute(
            new Provider<String>()
            {
                @Override
                public String get()
                {
                    // Copy the bound value
                    DeviceContext copy = settings.copy();
                    copy.setPushNotificationEnabled(allowPushNotifications);

                    UpdateDeviceContextRequest request =
                            UpdateDeviceContextRequest.forContext(copy);

                    // A transport or server failure returns a generic message, which makes the
                    // consumer revert the toggle.
                    if (!ServerResponse.isSuccessful(ApiClient.send(request)))
                    {
                        return Localizer.translateSimple("There was an error updating the " +
                                                     "push notification setting. Please go online " +
                                                     "and try again.");
                    }
                    // The request has been successful, do checks
                    if (request.hasError())
                    {
                        // A user level error has occurred, this still warrants
                        // an update of the state on the UI
                        return request.getErrorMessage();
                    }

                    // A successful update of the server
                    return null;
                }
            },
            new Consumer<String>()
            {
                @Override
                public void accept(String errorMessage)
                {

                    // Both failure kinds reach this branch: a transport failure and a user-level
                    // error reported by the request. An empty or null message means success.
                    if (!StringUtils.isEmpty(errorMessage))
                    {
                        // The request was not successful, update the local UI to match the server
                        allowPushNotifications = enabled;

                        // The local flag has been reset to the stored value, so the toggle is
                        // redrawn to match.
                        refreshToggle();

                        Dialogs.showLegacyDefault(errorMessage);
                    }
                    else
                    {
                        // The request has been successful, so update the local settings copy
                        settings.setPushNotificationEnabled(allowPushNotifications);
                    }

                }
            },
            "PxSPatDevicePushNotificationChoice.notificationSettingChanged");
    }

    /**
     * Sync the toggle with the bound setting
     */
    private void refreshToggle()
    {
        toggle.loadChoiceFromSource();
    }

    @Override
    public void onFilterChanged(DataConnectComponent source)
    {
        // Only changes from the toggle trigger a save. Any other source is logged and ignored.
        if (source == this.toggle)
        {
            updateNotificationSetting();
        }
        else
        {
            SourcePropertyBinder.logUnrecognised(source);
        }
    }

    //==============================================================================================
    // ACCESSORS
    //==============================================================================================
    public boolean getAllowPushNotifications() { return this.allowPushNotifications; }

    //==============================================================================================
    // INHERITED
    //==============================================================================================
    @Override
    protected ActionContainer createLayout(Screen p)
    {

        setShadowMapKey(settings.getUniqueId());

        LayoutContainer t = p.createPanel(LayoutContainer.Orientation.HORIZONTAL);

        t.setStretchColumn(1);

        CardPanel j = new CardPanel(p, false, false, false);

        t.addChild(j);

        // Manufacturer, brand and creation date are dereferenced without checks, so a null value
        // here would throw.
        String manufacturer = settings.getDeviceManufacturer();
        String brand = settings.getDeviceBrand();
        String model = settings.getDeviceModel();
        DateTime linkedDate = settings.getDtCreation();

        String linkedText = Localizer.translateSimple("Linked on ") + linkedDate.toDisplayString();

        // Combine manufacturer and brand unless they are the same
        String makeBrand =  !manufacturer.equalsIgnoreCase(brand) ?
                            manufacturer + " " + brand :
                            manufacturer;


        // Set the ui
        j.setTitleText(model);
        j.setCaptionLines(SmartList.of(new String[] {makeBrand,
                                                     linkedText}));

        toggle = p.createLabelTx("");
        toggle.setSourceProperty("AllowPushNotifications");
        t.addChild(toggle);

        return(t);
    }

    @Override
    public void init()
    {
        // The listener is added only after the base init, and it is removed again in uninit.
        super.init();

        toggle.addDataListener(this);
        // Ensure it's actually initialised
        refreshToggle();
    }

    @Override
    public void uninit()
    {
        super.uninit();
        this.toggle.removeDataListener(this);
    }

    //==============================================================================================
    // MUTATORS
    //==============================================================================================
    public void setAllowPushNotifications(boolean allowPushNotifications) { this.allowPushNotifications = allowPushNotifications; }


}
