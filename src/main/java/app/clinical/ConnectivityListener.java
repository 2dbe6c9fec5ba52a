/*
 * Callbacks for three connectivity changes: going online, going offline and going permanently
 * offline.
 */
package app.clinical;

public interface ConnectivityListener
{

  //----------------------------------------------------------------------------------------------------------------------

  void goneOnline();

  void goneOffline();

  void gonePermanentlyOffline();
}
