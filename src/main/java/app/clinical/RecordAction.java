package app.clinical;

import java.util.Comparator;

/*
 * an action performed from the user interface, identified by its action type
 * and optional subaction parameters
 */
public abstract class RecordAction
{
  /**
   * Sorts by translated display name, so the order can change with the active language.
   */
  public static final Comparator<? super RecordAction> BY_NAME = new Comparator<RecordAction>()
  {
    public int compare(RecordAction p, RecordAction g)
    {
      return StringUtils.compareNullSafe(p.getName(), g.getName(), false);
    }
  };

  
  /**
   * Sorts by getOrder, lowest first.
   */
  public static final Comparator<? super RecordAction> ORDER = new Comparator<RecordAction>()
  {
    public int compare(RecordAction p, RecordAction g)
    {
      return Integer.compare(p.getOrder(), g.getOrder());
    }
  };
  
  
  // instance fields
  private String              name                = null;
  
  private Object[]            args              = null;
  
  /*
   * active, non-hidden actions
   */
  public static SmartList<RecordAction> filterActive(SmartList<RecordAction> p)
  {
    return filterList(p, false);
  }
  
  /*
   * returns a list containing the active, available, visible actions of u, including hidden ones only if b,
   * and if u was null, returns null
   */
  public static SmartList<RecordAction> filterList(SmartList<RecordAction> u, boolean b)
  {
    if (u == null)
    {
      return null;
    }
    
    SmartList<RecordAction> t = new SmartList<RecordAction>(u.size());
    RecordAction h = null;
    for (int i = 0; i < u.size(); i++)
    {
      h = u.get(i);
      if (h.isActive() && h.isAvailable() && h.isVisible() && (b || !h.isHidden()))
      {
        t.add(h);
      }
    }
    return t;
  }
  
  /*
   * returns the action type and optional subaction params decoded from s.
   * WARNING - it can return null!
   */
  public static Pair<Integer, JsonObject> parseActionKey(String s)
  {
    // A key is the action type, optionally followed by ":" and JSON params, e.g. "44". Only the
    // first ":" splits the key, so the JSON may contain ":".
    String idText = "";
    JsonObject params = null;
    Integer id = null;
    
    try
    {
      int i = s.indexOf(":");
      if (i > -1)
      {
        idText = s.substring(0, i);
        i++;
        String subActionParamsText = s.substring(i);
        params = JsonObject.parseString(subActionParamsText);
      }
      else
      {
        idText = s;
      }
      id = new Integer(idText);
    }
    catch (Throwable p)
    {
      // A null key, a non-numeric type or bad JSON is logged and gives null rather than throwing.
      Logger.log("problem with action persist: " + s);
      Logger.logError(p);
      return null;
    }
    
    return new Pair<Integer, JsonObject>(id, params);
  }
  
  /*
   * subactions are not implemented by default:
   * logs any non-empty parameters and returns null
   */
  public RecordAction applySubAction(JsonObject p)
  {
    if (p != null && !p.isEmpty())
    {
      Logger.log("Subation parameters: " + p.toString());
      Logger.logWarning("Unimplemented subaction for " + getName());
    }
    return null; // do nothing by default
  }
  
  /*
   * two actions are equal only if they have the same action key
   */
  public boolean equals(Object x)
  {
    boolean b = false;
    RecordAction t = null;
    if (x instanceof RecordAction)
    {
      t = (RecordAction)x;
      // equals and hashCode both use actionKey, so they agree. Actions of different classes with
      // the same type and params are equal.
      b = this.actionKey().equals(t.actionKey());
    }
    return b;
  }
  
  public abstract int getActionType();
  
  /*
   * returns a key that identifies this action type and its subaction parameters, if any;
   * parameters containing the "|" delimiter are left out
   */
  public String actionKey()
  {
    String key = "" + getActionType();
    
    JsonObject params = getSubActionParams(); 
    if (params != null)
    {        
      String paramsText = params.toFormattedString(false);
      // Params containing "|" are left out of the key with a warning, so such subactions share the
      // plain type key.
      if (paramsText.contains("|"))
      {
        Logger.logWarning("subaction params contains perference list delimiter: " + paramsText + " - for action " + getName());
      }
      else
      {
        key = key + ":" + paramsText;
      }
    }
    
    return key;
  }

  /*
   * based on the action key
   */
  public int hashCode()
  {
    return actionKey().hashCode();
  }
  
  // by default no hidden subactions
  protected boolean includeHiddenSubActions()
  {
    return false;
  }
  
  public boolean isConfirmRequired()
  {
    return false;
  }

  public boolean isGroupHeader()
  {
    return false;
  }

  /*
   * the icon is the drawable the identifier names, unless a subclass names another
   */
  public String getIconName()
  {
    return getIdentifier();
  }
  
  public boolean isEnabled()
  {
    return true;
  }
  
  /*
   * extra parameters used when this is a subaction, included in actionKey
   */
    public JsonObject getSubActionParams()
    {
      return null; // nothing by default
    }

  public int getOrder()
  {
    return -1;
  }
  
  /*
   * overriden by subclasses to return a list of child actions, none by default
   */
  protected SmartList<RecordAction> getSubActionList()
  {
    return null;
  }
  
  /**
   * Final so every caller gets the filtered list. Returns null when the subclass supplies no list.
   */
  public final SmartList<RecordAction> getSubActions()
  {
    return filterList(getSubActionList(), includeHiddenSubActions());
  }
  
  public boolean isActive()
  {
    return true;
  }
  
  public String getName()
  {
    if (name == null)
    {
      Logger.logWarning("Action constructed without a name in the constructor, but using the default getName implementation.");
    }
    // A missing name is only logged and is still passed to the translator.
    return Localizer.translateFormat(name, args);
  }
  
  public String getUntranslatedName()
  {
    if (name == null)
    {
      Logger.logWarning("Action constructed without a name in the constructor, but using the default getUntranslatedName implementation.");
    }
    return MessageFormatter.format(name, args);
  }
  
  final public void performAction()
  {
    // The button event is logged before the action runs. Exceptions are reported, not rethrown.
    EventLogger.logButtonEvent("PxAction type=" + getActionType() + ", name=" + getUntranslatedName());
    try
    {
      performActionImpl();
    }
    catch (Throwable p)
    {
      Screen.reportUncaughtException(p, this, "performActionImpl");
    } 
  }
    
  /*
   * non-empty args will be used as args in the getName method
   */
  final public void setNameAndArgs(String name, Object... args)
  {
    // An empty varargs array is stored as null, so getName sees no args.
    final Object[] EMPTY = null; 
    Object[] argsOrNull = (args.length == 0) ? EMPTY : args;
    this.name = name;
    this.args = argsOrNull;    
  }
  
  public boolean isHidden()
  {
    return false;
  }
  
  /*
   * whether the action is offered at all; the registry skips unavailable actions
   */
  public boolean isAvailable()
  {
    return true;
  }
  
  /*
   * whether the action is shown here (the drawer, its sub-items and the Shortcuts list)
   */
  public boolean isVisible()
  {
    return true;
  }
  
  /*
   * blocking actions make a command queue check its state after performing them
   */
  public boolean isBlocking()
  {
    return false;
  }
  
  /*
   * a key naming the action, such as "pat_messages"; none by default
   */
  public String getIdentifier()
  {
    return null;
  }
  
  /*
   * name of the colour the menu shows the action in; none by default
   */
  public String getColourName()
  {
    return null;
  }
  
  /*
   * count shown on the menu item, or -1 for no badge
   */
  public int getBadgeCount()
  {
    return -1;
  }
  
  /*
   * sets the name without args
   */
  protected final void setName(String name)
  {
    setNameAndArgs(name);
  }
  
  abstract protected void performActionImpl();
  
} // class RecordAction
