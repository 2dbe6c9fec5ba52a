/*
 * Contract for a component that tracks a current index, can be refreshed, accepts a ViewItem as an
 * input listener and reports whether the user has interacted with it. It inherits the methods of
 * ActionContainer.
 */
package app.clinical;

public interface IndexedComponent extends ActionContainer
{
  public void refresh();

  //------------------------------------------------------------------------------------------------------------------

  public void addInputListener( ViewItem viewItem );

  //------------------------------------------------------------------------------------------------------------------

  public int getCurrentIndex();

  //------------------------------------------------------------------------------------------------------------------

  public void setCurrentIndex( final int newIndex );

  //------------------------------------------------------------------------------------------------------------------

  public boolean getHasHadUserInteraction();

  //----------------------------------------------------------------------------------------------------------------------

}
