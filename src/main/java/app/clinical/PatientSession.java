package app.clinical;

/**
 * Interface for someone's ongoing session as a patient.
 */
public interface PatientSession extends Storable
{

  //----------------------------------------------------------------------------------------------------------------------

  public void processXml( XmlTag cards );

  //----------------------------------------------------------------------------------------------------------------------

  public boolean isActive();

  //----------------------------------------------------------------------------------------------------------------------

  public boolean isOnline();

  //----------------------------------------------------------------------------------------------------------------------

  public boolean isSynchronised();

  //----------------------------------------------------------------------------------------------------------------------

  public String getStatusText();

  //------------------------------------------------------------------------------------------------------------------

  /*
     Return patient unique id from session
   */
  public String getPatientUniqueId();

  /**
   * A second id alongside getPatientUniqueId. Callers must use the one they need.
   */
  public String getUniqueId();

  //------------------------------------------------------------------------------------------------------------------

  public boolean hasPendingChanges();

  /**
   * Whether the session is new and not yet inserted on the server.
   */
  public boolean getInsertMode();

  //------------------------------------------------------------------------------------------------------------------

  public void setPatient( Patient p );

  //------------------------------------------------------------------------------------------------------------------

  public void refreshSession();

  /**
   * Whether the whole record is loaded, rather than only what lists show.
   */
  public boolean isLoaded();

  //------------------------------------------------------------------------------------------------------------------
}
