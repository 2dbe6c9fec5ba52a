package app.clinical;

/**
 * manages settings for a single GUI control
 * 
 */
public final class ControlSettings
{
  private String ownerName = null;
  private String address = null;
  private String postCode = null;
  /**
   * Defaults are status "Not Determined", mode "Default", empty notes, and priority and rank -1.
   * The other strings start as null.
   */
  private String status = "Not Determined";
  private String notes = "";
  private String typeName = null;
  private boolean enabled = false;
  private boolean locked = false;
  private boolean readOnly = false;
  private String title = null;
  private int count = 0;
  private int pageSize = 0;
  private String mode = "Default";
  /**
   * A Boolean rather than a boolean, so null stays distinct from false until a value is set;
   * extraFlag works the same way.
   */
  private Boolean flag = null;
  private boolean autoSave = false;
  private Boolean extraFlag = null;
  private int priority = -1;
  private int rank = -1;
  /** The environment set through setEnvironment; see getEnvironmentName. */
  private String environment = null;
  /** The bespoke server URL set through setServerName; see getBespokeUrl. */
  private String serverName = null;
  private String deviceId = null;
  /** The device description set through setDeviceId, shown by getDeviceName. */
  private String deviceInfo = "";
  private String installId = "";
  /** 2 is the patient (Airmid) mode of this build, 3 Brigid and 0 mobile working. */
  private int environmentMode = 2;
  private int approvalState = 0;

  public void setMode(String p)
  {
    mode = p;
  }

  public void setReadOnly(boolean p)
  {
    readOnly = p;
  }

  public void setEnabled(boolean p)
  {
    enabled = p;
  }

  public void setStatus(String p)
  {
    status = p;
  }

  public void setPostCode(String p)
  {
    postCode = p;
  }

  public void setFlag(Boolean p)
  {
    flag = p;
  }

  public void setAddress(String p)
  {
    address = p;
  }

  public void setNotes(String p)
  {
    notes = p;
  }

  public void setOwnerName(String p)
  {
    ownerName = p;
  }

  public void setPageSize(int p)
  {
    pageSize = p;
  }

  public void setExtraFlag(Boolean p)
  {
    extraFlag = p;
  }

  public void setPriority(int p)
  {
    priority = p;
  }

  public int getCount()
  {
    return count;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public boolean isLocked()
  {
    return locked;
  }

  public String getTitle()
  {
    return title;
  }

  public String getMode()
  {
    return mode;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public String getStatus()
  {
    return status;
  }

  public String getPostCode()
  {
    return postCode;
  }

  public Boolean getFlag()
  {
    return flag;
  }

  public String getAddress()
  {
    return address;
  }

  public String getNotes()
  {
    return notes;
  }

  public boolean isAutoSave()
  {
    return autoSave;
  }

  /**
   * True only when count is exactly 1, so false for the default of 0.
   */
  public boolean isSingleEntry()
  {
    return count == 1;
  }

  public String getOwnerName()
  {
    return ownerName;
  }

  public int getPageSize()
  {
    return pageSize;
  }

  public Boolean getExtraFlag()
  {
    return extraFlag;
  }

  public int getPriority()
  {
    return priority;
  }

  public int getRank()
  {
    return rank;
  }

  public void setRank(int p)
  {
    rank = p;
  }

  public void setCount(int p)
  {
    count = p;
  }

  public void setLocked(boolean p)
  {
    locked = p;
  }

  public void setTitle(String p)
  {
    title = p;
  }

  /**
   * This setter and the setIgnored flag setters below accept a value and discard it; nothing is
   * stored.
   */
  public void setIgnoredText(String p)
  {
    // ignored
  }

  public void setIgnoredFlagA(boolean b)
  {
    // ignored
  }

  public void setIgnoredFlagB(boolean b)
  {
    // ignored
  }

  public void setIgnoredFlagC(boolean b)
  {
    // ignored
  }

  public void setIgnoredFlagD(boolean b)
  {
    // ignored
  }

  public void setIgnoredFlagE(boolean b)
  {
    // ignored
  }

  public void setIgnoredFlagF(boolean b)
  {
    // ignored
  }

  public void setIgnoredFlagG(boolean b)
  {
    // ignored
  }


  /**
   * The name of the environment the app talks to, a key of AppState's environment map. The Java
   * system property app.environment comes first, then the name set through setEnvironment, then
   * this build's "chnlive". "local" is a server on this machine and "bespoke" the server at
   * getBespokeUrl.
   */
  public String getEnvironmentName()
  {
    String name = System.getProperty("app.environment");
    if (name == null || name.isEmpty())
      name = environment;
    if (name == null || name.isEmpty())
      name = "chnlive";
    return name;
  }

  public void setEnvironment(String environment)
  {
    this.environment = environment;
  }

  /**
   * The scheme, host and port of the bespoke server, for example http://127.0.0.1:18080: the Java
   * system property app.bespokeUrl, else the URL set through setServerName. Null when neither is
   * set, and then there is no bespoke environment.
   */
  public String getBespokeUrl()
  {
    String url = System.getProperty("app.bespokeUrl");
    if (url == null || url.isEmpty())
      url = serverName;
    return url;
  }

  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }

  /**
   * The patient app works with a single record; the other names ask the same question.
   */
  public boolean isPatientApp()
  {
    return isSingleEntry();
  }

  public boolean isPatientAppMode()
  {
    return isSingleEntry();
  }

  public boolean isPatientMode()
  {
    return isSingleEntry();
  }

  public String getDeviceId()
  {
    return deviceId;
  }

  public void registerDeviceId(String deviceId)
  {
    this.deviceId = deviceId;
  }

  public void setDeviceId(String deviceInfo)
  {
    this.deviceInfo = deviceInfo;
  }

  public String getDeviceName()
  {
    return deviceInfo;
  }

  public String getInstallId()
  {
    return installId;
  }

  public void setInstallId(String installId)
  {
    this.installId = installId;
  }

  /**
   * The charset held by setTitle; null until one is known.
   */
  public String getCachedCharset()
  {
    return title;
  }

  /**
   * Null until the approval flag is loaded or set.
   */
  public Boolean getApprovalFlag()
  {
    return flag;
  }

  public void setApprovalFlag(Boolean approved)
  {
    flag = approved;
  }

  public boolean isApproved()
  {
    return Boolean.TRUE.equals(flag);
  }

  public boolean isConfigured()
  {
    return !StringUtils.isNullOrEmpty(deviceId);
  }

  public int getMinorVersion()
  {
    return environmentMode;
  }

  public int getApprovalState()
  {
    return approvalState;
  }

  public String getOsName()
  {
    return "Android";
  }

  public String getOsVersion()
  {
    return android.os.Build.VERSION.RELEASE;
  }

  /**
   * Templates show only their data, without page headings or missing-element placeholders, in
   * the patient app.
   */
  public boolean isDataOnlyView()
  {
    return isSingleEntry();
  }

  public String getCodingSystem()
  {
    return "";
  }

  public String getDefaultCodingSystem()
  {
    return getCodingSystem();
  }

  /**
   * Negative while unknown.
   */
  public int getReadingCount()
  {
    return priority;
  }

  /**
   * Negative while unknown.
   */
  public int getUnitCount()
  {
    return rank;
  }

  public boolean isOnline()
  {
    return AppState.getKeyStore().isOnline();
  }

  public boolean isDebugMode()
  {
    return false;
  }

  public boolean isReplyValidationDisabled()
  {
    return false;
  }

  public boolean shouldBlockSaves()
  {
    return false;
  }

  public boolean isSuppressed()
  {
    return false;
  }

  public boolean isHtmlMode()
  {
    return false;
  }

  public boolean isCompactDisplay()
  {
    return false;
  }

  public boolean isExtraSpacing()
  {
    return false;
  }

  public boolean isNotesHidden()
  {
    return false;
  }

  public boolean isLegacyAlertMode()
  {
    return false;
  }

  /**
   * The verification choices of the version reply; this app does not use them.
   */
  public void setAllowEmailVerification(int allowed)
  {
    // ignored
  }

  public void setAllowSmsVerification(int allowed)
  {
    // ignored
  }
}
