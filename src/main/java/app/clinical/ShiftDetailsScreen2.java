/*
 * Lists the current staff member's shift roles and lets them add roles, end them all, or continue
 * to the patient list. The list reloads when the screen is shown and on every update reported to
 * the storable listener, which is registered with 104 in hideFabButton and removed in
 * showFabButton.
 */
package app.clinical;

import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.MenuEntry.Visibility;
import app.clinical.TextDisplayable.Emphasis;
import app.clinical.StyledText.TextStyle;

public class ShiftDetailsScreen2 extends SearchableListScreen implements StorableListener
{
   public ShiftDetailsScreen2()
   {
      setTitleFormatted("Shift details");
   }
   
   /**
    * With no roles, a short message is shown and no dialog opens. Otherwise the confirmation
    * dialog gets a Startable whose onStart ends the roles captured here and whose onStop reloads
    * the list.
    */
   private void endAllRoles()
   {
      final SmartList<ShiftDetail> roles = ShiftDetail.findByCx(AppState.getStaffUniqueId());
      if(CollectionUtils.isNullOrEmpty(roles) == true)
      {
         Dialogs.showLegacyShort("You have no roles to end.");
         return;
      }
      
      Dialogs.showLegacyYesNoAction(new Startable(){

         @Override
         public void onStart()
         {
            ShiftDetail.endShifts(roles);
         }

         @Override
         public void onStop()
         {
            ShiftDetailsScreen2.this.refreshRoles();
         }
      }, "Are you sure you want to end all of your roles?", null);
   }
   
   public static void open()
   {
      ScreenRouter.openScreen(new ShiftDetailsScreen2());
   }

   @Override
   public void hideFabButton()
   {
      super.hideFabButton();
      refreshRoles();
      //register the fact that we are waiting for a listener
      DatabaseService.getInstance().addEntityListener(this, 104);
   }
   
   /**
    * Re-reads the roles by staff id each time and sorts them by ShiftDetail.sortKey before handing
    * them to the adapter.
    */
   public void refreshRoles()
   {
      SmartList<ShiftDetail> roles = ShiftDetail.findByCx(AppState.getStaffUniqueId());
      roles.sortBy(ShiftDetail.sortKey);
      getListAdapter().setItems(roles);
   }
  
   @Override
   public void showFabButton()
   {  
      DatabaseService.getInstance().removeEntityListener(this, 104);
      super.showFabButton();
   }
   
   @Override
   protected SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      return SmartList.<MenuEntry>singleton(MenuEntry.createFromName("", "End All", Visibility.ALWAYS, true));
   }

   @Override
   public boolean handleUnknownAction(String action)
   {
      // Add opens the new-shift screen, and Continue restores the patient list location before
      // closing this screen. Unhandled actions return false.
      if(action.equals("Add"))
         ShiftDetailsScreen.openNew();
      else if(action.equals("End All"))
         endAllRoles();
      else if(action.equals("Continue"))
      {
         PatientListScreen.restoreLocation();
         popOrFinish();
      }
      else
         return false;

      return true;
   }

   @Override
   protected ListAdapter createAdapter()
   {
      return new ShiftListAdapter(this);
   }

   @Override
   public boolean mustNotifyOnUiThread()
   {
      return true;
   }

   @Override
   public void storablesUpdated(SmartList<? extends Storable> entities)
   {
      // Any update reloads the list, whatever the entities are.
      refreshRoles();
   }

   @Override
   protected ViewItem createHeader()
   {
      // Header row with the instruction text and an Add button, whose action handleUnknownAction
      // handles.
      LayoutContainer content = createHorizontalPanel(Orientation.HORIZONTAL);
      content.setPadding(Spacing.TINY, Spacing.TINY, Spacing.TINY, Spacing.TINY);
      content.setStretchColumn(1);
      
      StyledText text = createTextWithLines("Record which roles you are performing, and where you are performing them, by tapping \"Add\". Changes made on this screen take effect immediately.", 0);
      text.setStyle(TextStyle.BODY_SMALL);
      content.addAligned(text, Alignment.CENTRED);
      content.addAligned(createButtonTx(Emphasis.MEDIUM_EMPHASIS, "Add"), Alignment.CENTRED);

      return content;
   }

   @Override
   public ViewItem createLayout()
   {
      ViewItem content = super.createLayout();
      getListView().setHasDivider(false);
      
      // Continue is offered only when this screen has a parent screen.
      if(hasParentScreen() == true)
         setFloatingActionButtonTx("Continue");
      
      return content;
   }

}
