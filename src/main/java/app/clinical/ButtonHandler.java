/*
 * Callback contract for a Startable that reacts to an action through onAction().
 */
package app.clinical;

public interface ButtonHandler extends Startable
{
   public abstract void onAction();
}
