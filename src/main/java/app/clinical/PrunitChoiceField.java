/*
 * A selector form field for picking a PrunitChoice, kept in step with a bound data source through
 * a SourcePropertyBinder. createLayout builds the selector, points it back at this object under
 * the property "PrunitChoice" and loads the choice list. That list is fetched for listCode,
 * filtered by coding system, sorted by label and given a blank first entry. When a source property
 * is set, setPrunitChoice pushes each new choice to the source and loadChoiceFromSource pulls it
 * back. Without one, the choice is held only in this object.
 */
package app.clinical;

public final class PrunitChoiceField
  extends AbstractCompoundWidget
  implements Marker, DataConnectComponent, ErrorField
{
  /**
   * The binder is created with this object as its owner, and every data-connect method below
   * delegates to it.
   */
  private SourcePropertyBinder dataConnectAdapter = new SourcePropertyBinder( this );

  private String label = null;
  private String listCode = null;
  private String filter = null;
  private boolean mandatory = false;

  private PrunitChoice prunitChoice = null;

  private FormField fieldWidget = null;

  //----------------------------------------------------------------------------------------------------------------------


  public PrunitChoiceField( Screen screen, String label, String listCode, String filter, boolean mandatory  )
  {
    super( screen );
    this.label = label;
    this.listCode = listCode;
    this.filter = filter;
    this.mandatory = mandatory;

    initLayout();
  }

  //----------------------------------------------------------------------------------------------------------------------

  private void loadChoices()
  {
    // Order matters: fetch by listCode, filter by coding system, sort by label, then add a leading
    // blank entry before handing the list to the selector.
    SmartList<PrunitChoice> list = PrunitChoice.getChoices( listCode );

    list = CodeMapping.filterByCodingSystem( list, filter );

    list.sortBy( LabelledCode.BY_LABEL );
    fieldWidget.setListData( PairList.withBlankFirst( list ) );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void loadChoiceFromSource()
  {
    // Does nothing when no source property is bound. Otherwise the loaded value is cast to
    // PrunitChoice, and because a property is set, setPrunitChoice saves that same value back to
    // the source.
    if( StringUtils.isNullOrEmpty( getSourceProperty() ) ) return;
    setPrunitChoice( (PrunitChoice) dataConnectAdapter.loadData() );
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public void removeDataListener( FilterChangeListener filterChangeListener )
  {
    dataConnectAdapter.removeListener( filterChangeListener );
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public SourcePropertyBinder getDataConnectAdapter()
  {
    return dataConnectAdapter;
  }


  @Override
  public CharSequence getError()
  {
    return fieldWidget.getError();
  }

  //----------------------------------------------------------------------------------------------------------------------


  public PrunitChoice getPrunitChoice()
  {
    return prunitChoice;
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public Marker getSourceObject()
  {
    return dataConnectAdapter.getSourceObject();
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public String getSourceProperty()
  {
    return dataConnectAdapter.getSourceProperty();
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public String getSourcePropertyShadowMapKey()
  {
    // With no source property every instance returns the class name, so unbound fields share one
    // key. A bound field defers to the superclass.
    if( StringUtils.isNullOrEmpty( getSourceProperty() ) )
    {
      return PrunitChoiceField.class.getName();
    }

    return super.getSourcePropertyShadowMapKey();
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public void addDataListener( FilterChangeListener filterChangeListener )
  {
    dataConnectAdapter.addListener( filterChangeListener );
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  protected ActionContainer createLayout( final Screen parent )
  {
    final LayoutContainer root = parent.createHorizontalPanel( LayoutContainer.Orientation.VERTICAL );

    fieldWidget = parent.createSelectorWithHint( label, true );
    fieldWidget.setSourceObject( this );
    // The property name matches this class's getPrunitChoice/setPrunitChoice pair, and the
    // selector's source object is this field itself.
    fieldWidget.setSourceProperty( "PrunitChoice" );
    fieldWidget.setMandatory( mandatory );
    root.addChild( fieldWidget );

    // loadChoices writes into fieldWidget, so it must run after the selector is assigned above.
    loadChoices();

    return root;
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void setErrorText( String value )
  {
    fieldWidget.setErrorText( value );
  }

  //----------------------------------------------------------------------------------------------------------------------


  public void setMandatory( boolean b )
  {
    mandatory = b;
    // Keeps the stored flag and the selector's mandatory setting in step.
    fieldWidget.setMandatory( b );
  }

  //----------------------------------------------------------------------------------------------------------------------

  public void setPrunitChoice( PrunitChoice c )
  {
    // The choice is always stored locally; it reaches the source only when a source property is
    // bound.
    prunitChoice = c;

    if( !StringUtils.isNullOrEmpty( getSourceProperty() ) )
    {
      pushChoiceToSource();
    }
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public void setSourceObject( Marker sourceObject )
  {
    dataConnectAdapter.setSourceObject( sourceObject );
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public void setSourceProperty( String sourceProperty )
  {
    dataConnectAdapter.setSourceProperty( sourceProperty );
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public void pushChoiceToSource()
  {
    // Saves the current choice as it stands, including null.
    dataConnectAdapter.save( prunitChoice );
  }

  //----------------------------------------------------------------------------------------------------------------------


  @Override
  public short getComponentType()
  {
    return 7;
  }

  //----------------------------------------------------------------------------------------------------------------------



  @Override
  public boolean getDataSaved()
  {
    // Always reports the data as saved, whatever has been pushed.
    return true;
  }
  //----------------------------------------------------------------------------------------------------------------------

}
