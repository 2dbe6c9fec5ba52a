/*
 * Base for a settings screen: createLayout builds a vertical container, lets the subclass fill it
 * through buildContent, then adds the third-party licences button and, when shouldShowUkcaBadge
 * allows, a badge image. The add helpers build sections whose toggles and lockout field are bound
 * by source property names that each match a get/set pair here, such as PinEnabled with
 * getPinEnabled and setPinEnabled. Button and tap actions arrive as strings in
 * handleUnknownAction. Connectivity callbacks and updates to entities of type 11 call
 * refreshStatus; hideFabButton registers those listeners and showFabButton removes them.
 */
package app.clinical;

import app.clinical.StyledText.TextStyle;
import java.util.Comparator;

public abstract class SettingsPage extends Screen implements StorableListener,
  ConnectivityListener
{
  /**
   * Set only when the fingerprint row is added, so refreshStatus checks it for null.
   */
  private LabelledView fingerprintToggle;
  /**
   * Created by addDataUsageSection; refreshStatus skips the status line while it is null.
   */
  private StyledText statusText;
  /**
   * Counts taps on the status text toward opening the log screen.
   */
  private int refreshCount;

  protected void addAuthenticationSection(LayoutContainer section)
  {
    KeyValueStore driver = LogonManager2.getCardDriver();
    boolean supported = driver.hasNoItems();
    boolean present = driver.isNotConnected();
    // The section and its header appear only if at least one of the two rows applies.
    if (supported || present)
    {
      addSectionHeader(section, "Authentication");
      if (supported)
        addToggleRow(section, "Enable PIN logon", "PinEnabled");
      if (present)
      {
        FingerprintAuth2 fa = FingerprintAuth2.getInstance();
        String displayName = fa.getDisplayName(false);
        displayName = Localizer.formatObject("Enable {0}", displayName);
        fingerprintToggle = addToggle(section, displayName, "FingerprintEnabled");

        // When the cached device-approval check passes, a warning caption follows the fingerprint
        // toggle, saying that the method is not supported on shared devices.
        if (AppState.isDeviceApprovedCached())
        {
          String warning = FingerprintAuth2.getInstance().getDisplayName(true);
          warning = Localizer.formatObject("{0} is not supported on shared devices.", warning);
          addSummaryRow(section, warning, TextStyle.CAPTION_WARNING);
        }
      }
    }
  }

  /**
   * Builds the lockout choices in minutes, with Long.MAX_VALUE standing for Never. When
   * isBrigidMode holds and the profile maximum is above 0, longer entries are dropped, the maximum
   * and the current value are added if missing, and the list is sorted by minutes. For example, a
   * maximum of 15 with a current value of 30 removes 20, 30, 60 and Never, then adds 15 and 30
   * back, giving 2, 5, 10, 15, 30.
   */
  private PairList<Long> buildLockoutOptions()
  {
    PairList<Long> options = new PairList<>();
    options.addLongLabel(2L, "2 minutes");
    options.addLongLabel(5L, "5 minutes");
    options.addLongLabel(10L, "10 minutes");
    options.addLongLabel(20L, "20 minutes");
    options.addLongLabel(30L, "30 minutes");
    options.addLongLabel(60L, "60 minutes");
    options.addLongLabel(Long.MAX_VALUE, "Never");
    if (AppState.isBrigidMode())
    {
      long maxTime = AppState.getUserProfile().getPreferenceIndex("EObsLockoutTime");
      if (maxTime > 0)
      {
        // remove any option longer than the maximum
        for (int i = options.size() - 1; i >= 0; i--)
        {
          // Iterating from the end keeps the indexes of entries not yet visited stable as items
          // are removed.
          KeyValueItem<Long, String> item = options.get(i);
          long time = item.getKey();
          if (time > maxTime)
            options.remove(i);
        }
        if (options.containsKey(maxTime) == false)
        {
          String text = Localizer.formatLongInContext("{0} minutes", "screen lockout time, e.g. 30 minute", maxTime);
          options.addLong(maxTime, text);
        }
        long existing = getLockoutTime();
        if (options.containsKey(existing) == false)
        {
          String text = Localizer.formatLongInContext("{0} minutes", "screen lockout time, e.g. 30 minute", existing);
          options.addLong(existing, text); // keep the current value selectable even if it is above the maximum
        }
        options.sortBy(new Comparator<KeyValueItem<Long, String>>()
        {
          @Override
          public int compare(KeyValueItem<Long, String> o1, KeyValueItem<Long, String> o2)
          {
            return Long.compare(o1.getKey(), o2.getKey());
          }
        });
      }
    }
    return options;
  }

  protected StyledText addSummaryRow(LayoutContainer container, String text, TextStyle textStyle)
  {
    StyledText label = createTextLines(text, 0);
    label.setStyle(textStyle);
    container.addChild(label);
    return label;
  }

  private TextDisplayable addEmphasisRow(LayoutContainer container, String title, String action)
  {
    TextDisplayable button = createButton(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, title, action);
    container.addChild(button);
    return button;
  }

  protected LabelledView addToggle(LayoutContainer container, String text, String sourceProperty)
  {
    LabelledView toggle = createRawLabel(text);
    toggle.setSourceProperty(sourceProperty);
    container.addChild(toggle);
    return toggle;
  }

  protected abstract void buildContent(LayoutContainer section);

  private String buildOnlineStatusText()
  {
    // Online gives one line. Offline gives the reason line plus either the last-online time or a
    // not-since-login line, joined with CRLF; permanent offline status 15 selects the Wi-Fi
    // wording.
    if (AppState.getKeyStore().isOnline())
      return Localizer.translateSimple("You are currently online");
    String offlineStatus;
    if (AppState.getPermanentOfflineStatus() == 15)
      offlineStatus = Localizer.translateSimple("You are currently offline due to a lack of Wi-Fi");
    else
      offlineStatus = Localizer.translateSimple("You are currently offline");
    DateTime lastOnline = AppState.getKeyStore().getLastOnline();
    String lineSeparator = "\r\n";
    if (lastOnline == null)
      return offlineStatus + lineSeparator + Localizer.translateSimple("You have not been online since login.");
    String lastOnlineText = Localizer.formatObject("Last online: {0}", lastOnline);
    return offlineStatus + lineSeparator + lastOnlineText;
  }

  public boolean getDataUsageOnlyUseWifi()
  {
    return FitnessDataSettings.isPatientFitnessShown();
  }

  public boolean getDataUsageWorkOffline()
  {
    // Any non-zero permanent offline status reads as working offline.
    return (AppState.getPermanentOfflineStatus() != 0);
  }

  public boolean getFingerprintEnabled()
  {
    return FingerprintAuth2.isEnabled();
  }

  public long getLockoutTime()
  {
    return AppState.getLockoutTime();
  }

  public boolean getPinEnabled()
  {
    return PinLogon.hasPinFile();
  }

  @Override
  public void goneOffline()
  {
    refreshStatus();
  }

  @Override
  public void goneOnline()
  {
    refreshStatus();
  }

  @Override
  public void gonePermanentlyOffline()
  {
    refreshStatus();
  }

  @Override
  public boolean handleUnknownAction(String action)
  {
    // The matched strings are the same texts this class passes to createButtonTx, and SendLogs is
    // set on the status panel; unmatched actions go to the superclass.
    if (action.equals("SendLogs"))
    {
      sendLogs();
      return true;
    }
    else if (action.equals("Change device notification settings"))
    {
      openNotificationSettings();
      return true;
    }
    else if (action.equals("Change Airmid notification settings"))
    {
      ScreenRouter.openScreen(new PushNotificationSettingsScreen(false));
      return true;
    }
    else if (action.equals("View Third-Party Licences"))
    {
      ScreenRouter.openScreen(new ThirdPartyLicencesScreen());
      return true;
    }
    else
      return super.handleUnknownAction(action);
  }

  @Override
  public void hideFabButton()
  {
    // These registrations are undone in showFabButton, so status callbacks stop once that runs.
    super.hideFabButton();
    ApiClient.registerObserver(this);
    DatabaseService.getInstance().addEntityListener(this, 11);
  }

  private void enablePin()
  {
    // The PIN is reset and stored only when the connectivity check reports online; offline, it
    // only calls refreshStatus.
    AppFacade.getController().checkConnectivity(new Consumer<Boolean>()
    {
      @Override
      public void accept(Boolean online)
      {
        if (online == true)
        {
          String username = AppState.getUsername();
          PinLogon.resetPin(username);
          PinLogon.storePinLogon(SecureTextBuffer.create(username, null, null));
        }
        else
          refreshStatus();
      }
    });
  }

  private void openNotificationSettings()
  {
    AppFacade.getController().onReady();
  }

  @Override
  public void showFabButton()
  {
    super.showFabButton();
    ApiClient.removeObserver(this);
    DatabaseService.getInstance().removeEntityListener(this, 11);
  }

  protected abstract void updateContent();

  protected StyledText addSummary(LayoutContainer section, String text)
  {
    return addSummaryRow(section, text, TextStyle.CAPTION_SUMMARY);
  }

  protected StyledText addSummaryText(LayoutContainer section, String text)
  {
    return addSummary(section, Localizer.translateSimple(text));
  }

  protected void addDataUsageSection(LayoutContainer content)
  {
    addSectionHeader(content, "Data usage");
    addToggleRow(content, "Only use Wi-Fi", "DataUsageOnlyUseWifi");
    if (AppState.isDevEnvironment())
      addToggleRow(content, "Work offline (office only)", "DataUsageWorkOffline");
    // The status caption sits inside a panel whose action is SendLogs, so each tap on it counts
    // toward sendLogs.
    statusText = createTextLines("", 0);
    statusText.setStyle(TextStyle.CAPTION_SUMMARY);
    LayoutContainer logsWrapper = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    logsWrapper.setTopGap(Spacing.MEDIUM_SMALL);
    logsWrapper.setTopGap(Spacing.MEDIUM_SMALL);
    logsWrapper.setActionAndLabel(this, "SendLogs");
    logsWrapper.addChild(statusText);
    content.addChild(logsWrapper);
  }

  protected TextDisplayable addEmphasisLine(LayoutContainer section, String text)
  {
    // The translated text is shown while the untranslated text becomes the action, so
    // handleUnknownAction matches it whatever the display language.
    return addEmphasisRow(section, Localizer.translateSimple(text), text);
  }

  protected void addLockoutSection(LayoutContainer content)
  {
    addSectionHeader(content, "Lockout");
    // Bound through LockoutTime to getLockoutTime and setLockoutTime, with the choices from
    // buildLockoutOptions.
    FormField field = createSwitchTx("Lockout time", false);
    field.setSourceProperty("LockoutTime");
    field.setListData(buildLockoutOptions());
    content.addChild(field);
    String description = Localizer.formatObject("Lockout time controls how long the {0} app can be open in the " +
                                                "background before it requires you to reauthenticate.", SessionManager.getVersion());
    addSummary(content, description);
    if (AppState.isBrigidMode())
    {
      int requiredMaxTime = AppState.getUserProfile().getPreferenceIndex("EObsLockoutTime");
      // Shown only when the value is above 0, matching when buildLockoutOptions filters the
      // options.
      if (requiredMaxTime > 0)
      {
        String infoText = Localizer.formatLongInContext("This setting is managed by your organisation and has been set to a maximum of {0} minutes.",
                                                        "This is talking about the lockout time in the Brigid app", requiredMaxTime);
        addSummary(content, infoText);
      }
    }
  }

  protected void addNotificationsSection(LayoutContainer section)
  {
    addSectionHeader(section, "Notifications");
    TextDisplayable.Emphasis emphasis = TextDisplayable.Emphasis.MEDIUM_EMPHASIS;
    section.addChild(createButtonTx(emphasis, "Change device notification settings"));
    section.addChild(createButtonTx(emphasis, "Change Airmid notification settings"));
  }

  protected final void refreshStatus()
  {
    // Runs the platform refresh, rewrites the status line if it exists, enables the fingerprint
    // toggle only while the method is usable, then calls the subclass hook; being final, every
    // caller gets the whole sequence.
    refreshPlatform();
    if (statusText != null)
    {
      String status = buildOnlineStatusText();
      statusText.setText(status);
    }
    if (fingerprintToggle != null)
    {
      FingerprintAuth2 fa = FingerprintAuth2.getInstance();
      boolean usable = fa.isUsable();
      fingerprintToggle.setPxEnabled(usable);
    }
    updateContent();
  }

  @Override
  public boolean mustNotifyOnUiThread()
  {
    return true;
  }

  // the log screen opens on every tenth tap of the status text
  private void sendLogs()
  {
    // The count resets only after the screen opens, so taps accumulate across calls for as long as
    // this page object lives.
    refreshCount++;
    if (refreshCount != 10)
      return;
    SendLogsScreen.open();
    refreshCount = 0;
  }

  protected void addSectionHeader(LayoutContainer content, String title)
  {
    String translated = Localizer.translateSimple(title);
    addTitle(content, translated);
  }

  protected LabelledView addToggleRow(LayoutContainer container, String title, String sourceProperty)
  {
    title = Localizer.translateSimple(title);
    return addToggle(container, title, sourceProperty);
  }

  protected void addTitle(LayoutContainer container, String title)
  {
    StyledText label = createBodyLabel(title);
    label.setStyle(TextStyle.TITLE);
    // Titles sit in a wrapper panel with a medium top gap, which separates one section from the
    // next.
    LayoutContainer titleWrapper = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    titleWrapper.setTopGap(Spacing.MEDIUM);
    titleWrapper.addChild(label);
    container.addChild(titleWrapper);
  }

  protected boolean shouldShowUkcaBadge()
  {
    return false;
  }

  public void setDataUsageOnlyUseWifi(boolean useWifi)
  {
    // Each setter returns early when the value already matches its getter, so re-applying a bound
    // value triggers no side effects.
    if (useWifi == getDataUsageOnlyUseWifi())
      return;
    FitnessDataSettings.setPatientFitnessShown(useWifi);
  }

  public void setDataUsageWorkOffline(boolean offline)
  {
    if (offline == getDataUsageWorkOffline())
      return;
    int permanentOffline = AppState.getPermanentOfflineStatus();
    // The flag is changed only from status 0 or 5; under any other status, asking to go online
    // just refreshes and asking to go offline does nothing.
    if (permanentOffline == 0 || permanentOffline == 5)
      AppState.setPermanentlyOffline(offline);
    else
    {
      if (offline == false)
        refreshStatus();
    }
  }

  public void setFingerprintEnabled(boolean enabled)
  {
    if (enabled == getFingerprintEnabled())
      return;
    // Enabling hands refreshStatus to FingerprintAuth2.enable as its completion; disabling asks
    // for confirmation first, and both the yes path and onStop end in refreshStatus.
    if (enabled == true)
      FingerprintAuth2.enable(new Runnable()
      {
        @Override
        public void run()
        {
          refreshStatus();
        }
      });
    else
    {
      Startable onYes = new Startable()
      {
        @Override
        public void onStart()
        {
          FingerprintAuth2.getInstance().enroll();
          refreshStatus();
        }

        @Override
        public void onStop()
        {
          refreshStatus();
        }
      };
      String titleKey = "Are you sure you want to disable {0}?";
      String name = FingerprintAuth2.getInstance().getDisplayName(false);
      // The display name fills {0} of the question key.
      Dialogs.showLegacyYesNoAction(onYes, titleKey, SmartList.singleton(name));
    }
  }

  public void setLockoutTime(long time)
  {
    // Unchanged values are ignored; otherwise the chosen minutes, or Long.MAX_VALUE for Never, are
    // stored.
    if (time == getLockoutTime())
      return;
    AppState.setLockoutTime(time);
  }

  public void setPinEnabled(boolean enabled)
  {
    if (enabled == getPinEnabled())
      return;
    // Enabling depends on connectivity through enablePin; disabling resets the stored PIN at once
    // and confirms with a short dialog.
    if (enabled == true)
      enablePin();
    else
    {
      String username = AppState.getUsername();
      PinLogon.resetPin(username);
      Dialogs.showLegacyShort("PIN logon disabled.");
    }
  }

  @Override
  public void storablesUpdated(SmartList<? extends Storable> entities)
  {
    // Fires for the entity type registered in hideFabButton.
    refreshStatus();
  }

  @Override
  protected final LayoutContainer createLayout()
  {
    // Gives every page the same frame of tiny item gaps and small start and end gaps around the
    // subclass content.
    LayoutContainer content = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    content.setItemGap(Spacing.TINY);
    content.setStartGap(Spacing.SMALL);
    content.setEndGap(Spacing.SMALL);
    buildContent(content);
    TextDisplayable title = createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "View Third-Party Licences");
    content.addChild(title);
    if (shouldShowUkcaBadge())
    {
      IconWidget badge = createImage(36, 36, "ukca_filled");
      content.addAligned(badge, LayoutContainer.Alignment.CENTRED);
    }
    return content;
  }

  public SettingsPage()
  {
    // Only sets the title; the content is built later, by createLayout.
    setTitleFormatted("Settings");
  }
}
