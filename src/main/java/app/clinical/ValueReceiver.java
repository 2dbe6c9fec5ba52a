/*
 * Callback that receives a Patient through onValueChanged.
 */
package app.clinical;

public interface ValueReceiver
{
   void onValueChanged (Patient pat);
}
