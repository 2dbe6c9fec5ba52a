/*
 * A view item that holds child view items and takes command strings for a press and a long press.
 */
package app.clinical;

public interface ActionContainer extends ViewItem
{
  SmartList<ViewItem> getChildren();

  @Deprecated
  void setActionAndLabel(ButtonPressHandler action, String label);

  void setActionCommand(String commandString);

  void setLongPressActionCommand(String commandString);
}
