package app.clinical;

/**
 * An interface that will be implemented by widgets that wish to participate (by
 * being able to source and/or modify data) in the Data Connect process.
 *
 */
public interface DataConnectComponent
{

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Load data from the source, and populate the appropriate widgets.
   */
  public void loadChoiceFromSource();

  //----------------------------------------------------------------------------------------------------------------------

  public void addDataListener( FilterChangeListener filterChangeListener );

  //----------------------------------------------------------------------------------------------------------------------

  public short getComponentType();

  //----------------------------------------------------------------------------------------------------------------------

  public SourcePropertyBinder getDataConnectAdapter();

  //----------------------------------------------------------------------------------------------------------------------

  public boolean getDataSaved();

  //----------------------------------------------------------------------------------------------------------------------

  public Marker getSourceObject();

  //----------------------------------------------------------------------------------------------------------------------

  public String getSourceProperty();

  //----------------------------------------------------------------------------------------------------------------------

  public void removeDataListener( FilterChangeListener filterChangeListener );

  //----------------------------------------------------------------------------------------------------------------------

  public void setSourceObject( Marker m );

  //----------------------------------------------------------------------------------------------------------------------

  public void setSourceProperty( String s );

  //------------------------------------------------------------------------------------------------------------------

  /**
   * Send changes to the source (widget *to* data source)
   */
  public void pushChoiceToSource();

  //------------------------------------------------------------------------------------------------------------------

}
