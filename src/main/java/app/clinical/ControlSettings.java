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

}
