/*
 * Gives any implementing type one way to expose its event date.
 */
package app.clinical;

public interface HasDtEvent
{
	  public DateTime getDtEvent();
}
