package app.clinical;

/**
 * Encapsulation of logic to use fingerprint authentication as a 'second factor' to protect the app.
 */

public abstract class FingerprintAuth2 {

  /**
   * This is the result of authenticate. In enable, CANCELLED shows no message.
   */
  public enum FingerprintResult {
    SUCCESS,
    CANCELLED,
    FAILED
  }

  /**
   * This is null until setInstance is called. isEnabled treats null as disabled. enable and the
   * report methods need an instance to be set first.
   */
  private static FingerprintAuth2 instance;

  /**
   * Query whether fingerprint authentication is enabled for use by the app.
   */
  public static boolean isEnabled() {
    FingerprintAuth2 current = instance;
    // Short-circuit evaluation means verifyKey runs only when an instance exists and is usable.
    return current != null && current.isUsable() && instance.verifyKey(AppState.getUsername());
  }

  /**
   * Enables use of fingerprint authentication.
   */
  public static void enable(Runnable onFinish) {
    // The key may come from a server request, so the work runs in the background. onFinish is
    // handed to BackgroundTasks.
    BackgroundTasks.runAsync(new Runnable() {
      @Override
      public void run() {
        String key = fetchAuthKey();
        if (key == null) {
          reportEnableFailure();
        } else {
          FingerprintResult res = getInstance().authenticate(key);
          if (res == FingerprintResult.SUCCESS) {
            reportEnableSuccess();
          } else if (res == FingerprintResult.FAILED) {
            reportEnableFailure();
          }
        }
      }
    }, onFinish, "Enabling fingerprint authentication");
  }

  /**
   * Fetches an authentication key for a fingerprint, from the server or from local data when offline.
   */
  private static String fetchAuthKey() {
    String result;
    // The server is used when online, or when no local user file exists. Local data is used only
    // when offline and a local user file exists.
    if (AppState.getSettings().isOnline() || !LogonManager2.hasLocalUserFile()) {
      RetrieveKeyRequest task = new RetrieveKeyRequest();
      ServerResponse response = RequestRunner.sendWithDialog(task);
      // A null result makes enable report failure after this message.
      if (!ServerResponse.isSuccessful(response)) {
        Dialogs.showLegacyObjectText("You cannot enable {0} login while you are offline.",
                                         getInstance().getDisplayName(false));
        result = null;
      } else {
        result = LogonManager2.selectLoginKey(task.getKey(), AppState.getUsername());
      }
    } else {
      result = DatabaseEntry.getTagForType(0);
    }

    return result;
  }

  public static void setInstance(FingerprintAuth2 value) {
    instance = value;
  }

  public static void reportEnableFailure() {
    Dialogs.showLongMessage(Localizer.formatObject("Failed to enable {0}.",
                                                       getInstance().getDisplayName(false)));
  }

  public static void reportEnableSuccess() {
    Dialogs.showLongMessage(Localizer.formatObject("Successfully enabled {0}.",
                                                       getInstance().getDisplayName(false)));
  }

  public static FingerprintAuth2 getInstance() {
    return instance;
  }

  // Returns true if the system is a potentially safe target for fingerprint authentication.
  public boolean isUsable() {
    return !AppState.isDeviceApprovedCached() && hasHardware();
  }

  /**
   * initCaps selects the capitalised form for the start of a sentence.
   */
  public String getDisplayName(boolean initCaps) {
    if (initCaps) {
      return Localizer.translateSimple("Fingerprint authentication");
    }

    return Localizer.translateSimple("fingerprint authentication");
  }

  // Returns true if the device has fingerprint capabilities.
  public abstract boolean hasHardware();

  public abstract void checkEnrolled(Consumer<Boolean> output);

  public abstract void enroll();

  /**
   * Attempts to authenticate with the given key.
   *
   * @param key the key to authenticate with.
   * @return the result of the attempt to authenticate.
   */
  public abstract FingerprintResult authenticate(String key);

  /**
   * Verifies a login key against stored credentials.
   *
   * @param key the key
   * @return true if the key can be used to authenticate the given user.
   */
  public abstract boolean verifyKey(String key);
}
