package app.clinical;

/** Listener for a named action on an item */
public interface ItemActionListener
{
  /**
   * Called with the action's name and a Colour passed as realm.
   */
  void onItemAction(String actionName, Colour realm);
}
