/*
 * Home-screen card showing the user's saved shortcut actions from ActionRegistry as a grid of
 * buttons, with an "Add shortcut" button below them. init fills the grid and registers for
 * preference 22, and uninit unregisters; preference changes arrive through setOnSelect, which
 * rebuilds the grid. A long press on a shortcut that is not dynamic offers a "Remove shortcut"
 * choice, which drops the shortcut from the saved items. createLayout runs from the constructor
 * through initLayout, so the grid and button exist before any refresh.
 */
package app.clinical;

import java.util.ArrayList;

public final class ShortcutsScreen extends AbstractCompoundWidget implements Selectable,
                                                                             ImageTextButtonItem.LongPressListener
{
   /**
    * Created in createLayout and refilled by refreshShortcuts.
    */
   private ItemGridLayout shortcutList = null;
   private TextDisplayable addButton = null;

   public ShortcutsScreen(Screen screen)
   {
      super(screen);
      initLayout();
   }

   private void refreshShortcuts()
   {
      // Each saved action becomes a button with this card as its long-press listener.
      ArrayList list = ActionRegistry.getSavedItems();
      SmartList<ViewItem> items = new SmartList<ViewItem>();

      for(int i = 0; i < list.size(); i++)
      {
         RecordAction action = (RecordAction)list.get(i);
         ImageTextButtonItem button = new ImageTextButtonItem(getScreen(), action);
         button.setLongPressListener(this);
         items.add(button);
      }

      shortcutList.setItems(items);

      // refreshShortcuts sets the add button from the available items. Both init and setOnSelect
      // call updateVisibility afterwards, which sets the button again from the default items, so
      // that later check is the one that stands.
      boolean canAdd = SmartList.isNullOrEmpty(ActionRegistry.getAvailableItems()) == false;
      addButton.setVisible(canAdd);
   }

   public void onLongPress(ImageTextButtonItem item)
   {
      RecordAction action = item.getItem();

      // Dynamic items can't be removed
      if (ActionRegistry.getDynamicItems().contains(action))
         return;

      // Queues one labelled choice and shows it from the pressed item. Choosing it runs
      // RemoveShortcutAction.
      CommandQueue2 context = new CommandQueue2();
      context.enqueueFor(new RemoveShortcutAction(action), "Remove shortcut");

      context.dispatch(item);
   }

   /**
    * The preference-change callback for key 22, registered in init.
    */
   public void setOnSelect(Preference2 p)
   {
      refreshShortcuts();
      updateVisibility();
   }

   public boolean onButtonPressed(String itemId)
   {
      if(itemId.equals("Add shortcut"))
      {
          // Adding is left to ActionRegistry, which is notified with the button as source.
          ActionRegistry.notifyChanged(addButton);
          return true;
      }
      else
      {
          return false;
      }
   }

   protected ActionContainer createLayout(Screen screen)
   {
        LayoutContainer m_layout = HomeScreen.buildHeaderCard(screen, "Shortcuts", "quick_actions");

                shortcutList = new ItemGridLayout(screen, 100, false, false);
                m_layout.addChild(shortcutList);

                addButton = screen.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Add shortcut");

                LayoutContainer buttonContainer = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
                buttonContainer.addChild(addButton);

                m_layout.addAligned(buttonContainer, LayoutContainer.Alignment.END);

      return m_layout;
   }

   public void init()
   {
      super.init();

      refreshShortcuts();

      DatabaseService service = DatabaseService.getInstance();
      // The same key, 22L, must be used in uninit for the listener to be removed.
      service.addPreferenceListener(this, 22L);

      updateVisibility();
   }

   public void uninit()
   {
      super.uninit();

      DatabaseService service = DatabaseService.getInstance();
      service.removePreferenceListener(this, 22L);
   }

   public void updateVisibility()
   {
      boolean visible = SmartList.isNullOrEmpty(ActionRegistry.getDefaultItems()) == false;
      addButton.setVisible(visible);

      // The card is hidden only when there are no default items and no saved ones.
      boolean hasSaved = SmartList.isNullOrEmpty(ActionRegistry.getSavedItems()) == false;

      // Hide the container if we are unable to add or remove items
      setVisible((visible) || (hasSaved));
   }

   /**
    * Always reports the card as selected.
    */
   public boolean isSelected()
   {
      return true;
   }

   private static class RemoveShortcutAction implements ButtonPressHandler
   {
      private RecordAction shortcut = null;

      public RemoveShortcutAction(RecordAction action)
      {
         shortcut = action;
      }

      /**
       * The tag is ignored; any press removes the stored shortcut.
       */
      public boolean onButtonPressed(String tag)
      {
        ActionRegistry.removeFromSaved(shortcut);
        return true;
      }
   }
}
