/*
 * Edits a postal address through nine text fields, each tied by a source property name to one part
 * of the AddressDetails record held in h. loadChoiceFromSource reads that record through the
 * binder g and decides which optional fields show. Any field change reaches onFilterChanged, which
 * saves the whole record back through g. The getters and setters pass straight to h, and h starts
 * null, so loadChoiceFromSource must run before any of them. init and uninit attach and detach the
 * form as listener on every field, and validateAddress checks the record and puts error text on
 * the failing fields.
 */
package app.clinical;

public class AddressForm extends AbstractCompoundWidget implements Marker, Addressable, DataConnectComponent, FilterChangeListener
{
  /**
   * Loads and saves the AddressDetails record, and holds this form's source object, source
   * property and data listeners.
   */
  private SourcePropertyBinder  g = new SourcePropertyBinder(this);
  private AddressDetails        h                         = null;
  
  // input fields
  private TextInputField        i                     = null;
  private TextInputField        j               = null;
  private TextInputField        k               = null;
  private TextInputField        l               = null;
  private TextInputField        m                    = null;
  private TextInputField        n                        = null;
  private TextInputField        o                         = null;
  private TextInputField        p                      = null;
  private TextInputField        q                    = null;
    
  
  public AddressForm(Screen p)
  {
    super(p);
    initLayout();
  }
  
  /**
   * A field shows when its access rule allows it or when it already holds a value, so existing
   * data stays on screen. For example, with isOnlineAccount false a blank neighbourhood is hidden,
   * but "Elm Park" still shows.
   */
  private void setFieldVisibility(TextInputField p, String s, boolean nOnline)
  {    
    p.setVisible(nOnline || !StringUtils.isBlank(s));
  }
  
  private void updateFieldVisibility()
  {
    setFieldVisibility(j, getNeighbourhood(), AccessRules.isOnlineAccount());
    setFieldVisibility(k, getCommunity(), AccessRules.isOnlineSession());
    setFieldVisibility(n, getLocality(), AccessRules.isNotMyKad());    
  }
  
  /**
   * Clinician mode takes precedence over the environment. Outside it, only the UK environment
   * checks the format, and every other environment accepts any string, blank included.
   */
  public static boolean isValidPostCode(String p)
  {
      if (AccessRules.isClinicianMode())
      {
          return StringUtils.matchesClinicianPostCode(p);
      }
      else
      {
          if (AppState.isUkEnvironment())
          {
              return StringUtils.matchesUkPostCode(p);
          }
          else
          {
              return true;
          }
      }
  }
  
  /**
   * Every field edit saves the whole record, not just the part that changed.
   */
  public void onFilterChanged(DataConnectComponent p)
  { 
    pushChoiceToSource();
  }
  
  public void loadChoiceFromSource()
  {
    // Replaces the record the getters and setters work on, then works out field visibility again
    // from the newly loaded values.
    h = (AddressDetails)g.loadData();
    updateFieldVisibility();
  }
  
  public void removeDataListener(FilterChangeListener p)
  {
    g.removeListener(p);
  }
  
  public String getCommunity()
  {
    return h.getCommunity();
  }
  
  public String getCounty()
  {
    return h.getCounty();
  }
  
  public SourcePropertyBinder getDataConnectAdapter()
  {
    return g;
  }
  
  public short getComponentType()
  {
    return 0;
  }
  
  public boolean getDataSaved()
  {
    return true;
  }
  
  public String getHouseName()
  {
    return h.getHouseName();
  }
  
  public String getHouseNumber()
  {
    return h.getHouseNumber();
  }
  
  public String getLocality()
  {
    return h.getLocality();
  }
  
  public String getNeighbourhood()
  {
    return h.getNeighbourhood();
  }
  
  public String getPostCode()
  {
    return h.getPostCode();
  }
  
  public String getPostTown()
  {
    return h.getPostTown();
  }  
  
  public String getRoad()
  {
    return h.getRoad();
  }
  
  public Marker getSourceObject()
  {
    return g.getSourceObject();
  }
  
  public String getSourceProperty()
  {
    return g.getSourceProperty();
  }
  
  public void addDataListener(FilterChangeListener p)
  {
    g.addListener(p);
  }  
  
  /**
   * Inside this method p is the Screen parameter, so the county field has to be reached through
   * this.p. Likewise, the loop index i below hides the house-name field.
   */
  protected ActionContainer createLayout(Screen p)
  {   
    SmartList<ViewItem> al     = new SmartList<ViewItem>();
    
    // house name
    i = p.createToggleTx(false, "House Name");
    i.setSourceProperty("HouseName");
    i.setMaximumLength(100);
    al.add(i);
    
    // neighbourhood  

    j = p.createToggleTx(false, "Neighbourhood");
    j.setSourceProperty("Neighbourhood");
    j.setMaximumLength(100);
    al.add(j);

    // community    

    k = p.createToggleTx(false, "Community");
    k.setSourceProperty("Community");
    k.setMaximumLength(100);
    al.add(k);
          
    // 'number + road'
    LayoutContainer t = p.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    al.add(t);
      
    // number
    l = p.createToggleWithHint(false, Localizer.translateInContext("No.", "Number"));
    l.setSourceProperty("HouseNumber");
    l.setMaximumLength(50);
    t.insertChild(l, 1);
      
    // road
    m = p.createToggleTx(false, "Road");
    m.setSourceProperty("Road");
    m.setMaximumLength(70);
    t.insertChild(m, 3);
      
    // locality  
    n = p.createToggleTx(false, "Locality");
    n.setSourceProperty("Locality");
    n.setMaximumLength(175);
    al.add(n);
    
    // post town    
    o = p.createToggleTx(false, "Town");
    o.setSourceProperty("PostTown");
    o.setMaximumLength(70);
    al.add(o);  
          
    // county
    this.p = p.createToggleTx(false, "County");
    this.p.setSourceProperty("County");
    this.p.setMaximumLength(70);
    al.add(this.p);    
    
    // post code
    q = p.createToggleTx(false, "Postcode");
    q.setSourceProperty("PostCode");
    q.setMaximumLength(20);
    al.add(q);    
    
    // reverse online Only
    if (AccessRules.isOnlineLogin())
    {
      // Online logins see the fields bottom-up, postcode first and house name last. Only the list
      // order flips; number and road keep their order inside their row.
      al.reverse();
    }
    
    // build final layout 
    LayoutContainer t1 = p.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);    
    for (int i = 0; i < al.size(); i++)
    {              
      t1.addChild(al.get(i));
    }
    return t1;   
  }
  
  public void init()
  {
    super.init();
    // Listening on every field lets onFilterChanged save after any edit.
    i.addDataListener(this);    
    j.addDataListener(this);    
    k.addDataListener(this);       
    l.addDataListener(this);    
    m.addDataListener(this);    
    n.addDataListener(this);  
    o.addDataListener(this);      
    p.addDataListener(this);    
    q.addDataListener(this);  
  }
  
  public void uninit()
  {
    i.removeDataListener(this);   
    j.removeDataListener(this);      
    k.removeDataListener(this);   
    l.removeDataListener(this);  
    m.removeDataListener(this);       
    n.removeDataListener(this);  
    o.removeDataListener(this);      
    p.removeDataListener(this);   
    q.removeDataListener(this);   
    super.uninit();
  }
  
  public void setCommunity(String p)
  {
    h.setCommunity(p);
  }  
  
  public void setCounty(String p)
  {
    h.setCounty(p);
  }  
  
  public void setHouseName(String p)
  {
    h.setHouseName(p);
  }
  
  public void setHouseNumber(String p)
  {
    h.setHouseNumber(p);
  }

  public void setLocality(String p)
  {
    h.setLocality(p);
  }
  
  public void setNeighbourhood(String p)
  {
    h.setNeighbourhood(p);
  }
  
  public void setPostCode(String p)
  {
    h.setPostCode(p);
  }
  
  public void setPostTown(String p)
  {
    h.setPostTown(p);
  } 
  
  public void setRoad(String p)
  {
    h.setRoad(p);
  }
  
  public void setSourceObject(Marker p)
  {
    g.setSourceObject(p);
  }
  
  public void setSourceProperty(String p)
  {
    g.setSourceProperty(p);
  }
  
  public void pushChoiceToSource()
  {
    g.save(h); // push changes
  }
  
  /**
   * Runs every check rather than stopping at the first, so all failing fields get their error text
   * in one pass. For example, house number "12", a blank road, town "Leeds" and a valid postcode
   * put an error on the road field and return false.
   */
  public boolean validateAddress()
  {
    boolean bReturn = false;
    
    // start TRUE
    boolean bValid   = true;
    
    // house name | number
    if (StringUtils.isBlank(getHouseNumber()) && StringUtils.isBlank(getHouseName()))
    {
      i.setErrorText(Localizer.translateSimple("You must enter a house number or name"));
      bValid = false;
    }
    
    // road
    if (StringUtils.isBlank(getRoad()))
    {
      m.setErrorText(Localizer.translateSimple("You must enter a road"));
      bValid = false;
    } 
    
    // town
    if (StringUtils.isBlank(getPostTown()))
    {
      o.setErrorText(Localizer.translateSimple("You must enter a town"));
      bValid = false;
    }   
    
    // locality
    if (getPostTown().equals(getLocality()))
    {
      n.setErrorText(Localizer.translateSimple("The locality and town must be different."));
      bValid = false;
    }   
    
    // post code
    if (StringUtils.isBlank(getPostCode()))
    {
      q.setErrorText(Localizer.translateSimple("You must enter a post code"));
    }
    else
    {
      if (isValidPostCode(getPostCode()))
      {
        bReturn = bValid;
      }
      else
      {
        q.setErrorText(Localizer.translateSimple("Your post code is not valid"));
      }
    }    
  
    return bReturn;
  }  
}
