/*
 * Screen that lays out a page's entity widgets in a padded vertical panel and sends their data
 * changes and note actions to a SurveyPage presenter. Widgets are queued with addItem and built
 * into the panel by createLayout, which then binds the presenter as data listener across the whole
 * view tree. hideFabButton binds each selection-capable widget to the presenter again, after first
 * resetting its entity depth.
 */
package app.clinical;

import java.util.ArrayList;

public class NotesScreen extends Screen {
   private SurveyPage presenter = null;
   private SmartList<EntityWidget> items = new SmartList<EntityWidget>();
   private LayoutContainer rootLayout = null;
   
   public NotesScreen(SurveyPage controls, Page page){
      presenter = controls;
      // The page supplies only the title; its content comes from widgets added later through
      // addItem.
      setTitle(page.getPageTitle());
   }

   /**
    * Walks the tree depth-first and attaches callback to every DataConnectComponent it meets.
    */
   public static void bindChildren(ViewItem uiObject, FilterChangeListener callback) {
      if (uiObject instanceof DataConnectComponent) {
         ((DataConnectComponent) uiObject).addDataListener(callback);
      }

      
      // The BloodPressureEntry itself was already bound by the step above. Only its children
      // are skipped.
      if(uiObject instanceof BloodPressureEntry){
         // Children of this widget are not bound
         return;
      }

      if (uiObject instanceof ActionContainer) {
         ArrayList<ViewItem> children = ((ActionContainer) uiObject).getChildren();
         for (int cI = 0; cI < children.size(); cI++) {
            ViewItem childItem = children.get(cI);
            bindChildren(childItem, callback);
         }
      }
   }

   @Override
   public void hideFabButton() {
      super.hideFabButton();
      for (int i = 0; i < items.size(); i++){
         EntityWidget presentationWidget = items.get(i);
         if (presentationWidget instanceof SelectionListener) {
            ProtocolNode entity = presentationWidget.getEntity();
            // The depth is reset to 0 before bindWidgets, so the presenter always sees the entity
            // at top level.
            entity.setDepth(0);
            presenter.bindWidgets((SelectionListener)presentationWidget);
         }
      }
   }
   
   public void addItem(EntityWidget ew){
     items.add(ew);
   }
   
   @Override
   public boolean handleUnknownAction(String actionCommand) {
      // These commands carry an index after the first underscore. For example, "AddNotes_3"
      // tokenizes to AddNotes and 3 and calls addNotes(3). Any other command goes to the base
      // screen.
      if (actionCommand.startsWith("AddNotes_")) {
         SmartList<String> notesString = StringUtils.tokenize(actionCommand, "_");
         long index = notesString.parseLongAt(1);
         presenter.addNotes(index);
         return true;
      }else if(actionCommand.startsWith("ViewPresetNotes_")){
         SmartList<String> notesString = StringUtils.tokenize(actionCommand, "_");
         long index = notesString.parseLongAt(1);
         presenter.selectPresetNotes(index);
         return true;
      }
      return super.handleUnknownAction(actionCommand);
   }

   @Override
   public ViewItem createLayout() {
      rootLayout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      rootLayout.setPadding(Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL);

      // Widgets are added in addItem order. bindChildren runs only after all of them are in place,
      // so every nested DataConnectComponent receives the presenter.
      for(int i = 0; i < items.size(); i++){
         EntityWidget widget = items.get(i);
         ViewItem item = widget.createWidget(this);
         rootLayout.addChild(item);
      }

      bindChildren(rootLayout, presenter);
      
      return rootLayout;
   }
}
