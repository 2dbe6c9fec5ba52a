/*
 * Widget that lays out tooth entry panels in an upper and a lower row for selecting teeth. Each
 * row runs from the left second molar to the right second molar, with gap values rising from 0 to
 * 4 towards the middle and falling back again. Every panel is also kept in a list, so refreshTeeth
 * can redraw them all.
 */
package app.clinical;

class ToothSelectionScreen extends AbstractCompoundWidget
{
   private SmartList<ToothEntryPanel> toothItems = new SmartList<ToothEntryPanel>();

   public ToothSelectionScreen(Screen screen)
   {
      super(screen);

      initLayout();
   }

   /**
    * Upper teeth pass startAlign false and are placed at END, and lower teeth pass true and are
    * placed at START. Canines use isDouble and pass 3 to the container, and the other teeth pass
    * 4. The panel is also added to toothItems for later refreshes.
    */
   private void addTooth(LayoutContainer panel, String entityCode, boolean startAlign, String displayName, boolean isDouble, int gap)
   {
      ToothEntryPanel item = new ToothEntryPanel(getScreen(), entityCode, displayName, startAlign, gap);
      panel.addAlignedAt(item, startAlign ? LayoutContainer.Alignment.START : LayoutContainer.Alignment.END, isDouble ? 3 : 4);
      toothItems.add(item);
   }

   @Override public ActionContainer createLayout(Screen screen)
   {
      LayoutContainer mainPanel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

      LayoutContainer upperLayout = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      upperLayout.setItemGap(Spacing.TINY);
      upperLayout.setStartGap(Spacing.SMALL);
      upperLayout.setEndGap(Spacing.SMALL);

      // The gap value follows the position from the back of the mouth: 0 for second molars up to 4
      // for central incisors, mirrored on the right side.
      addTooth(upperLayout, "UPPER_LEFT_SECOND_MOLAR", false, "tooth_upper_molar", false, 0);
      addTooth(upperLayout, "UPPER_LEFT_FIRST_MOLAR", false, "tooth_upper_molar", false, 1);
      addTooth(upperLayout, "UPPER_LEFT_CANINE", false, "tooth_upper_canine", true, 2);
      addTooth(upperLayout, "UPPER_LEFT_LATERAL_INCISOR", false, "tooth_upper_incisor", false, 3);
      addTooth(upperLayout, "UPPER_LEFT_CENTRAL_INCISOR", false, "tooth_upper_incisor", false, 4);

      addTooth(upperLayout, "UPPER_RIGHT_CENTRAL_INCISOR", false, "tooth_upper_incisor", false, 4);
      addTooth(upperLayout, "UPPER_RIGHT_LATERAL_INCISOR", false, "tooth_upper_incisor", false, 3);
      addTooth(upperLayout, "UPPER_RIGHT_CANINE", false, "tooth_upper_canine", true, 2);
      addTooth(upperLayout, "UPPER_RIGHT_FIRST_MOLAR", false, "tooth_upper_molar", false, 1);
      addTooth(upperLayout, "UPPER_RIGHT_SECOND_MOLAR", false, "tooth_upper_molar", false, 0);

      mainPanel.insertChild(upperLayout, 1);

      LayoutContainer lowerLayout = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      lowerLayout.setItemGap(Spacing.TINY);
      lowerLayout.setStartGap(Spacing.SMALL);
      lowerLayout.setEndGap(Spacing.SMALL);

      // Lower second molars use a separate "tooth_lower_molar2" display name, while lower first
      // molars use "tooth_lower_molar".
      addTooth(lowerLayout, "LOWER_LEFT_SECOND_MOLAR", true, "tooth_lower_molar2", false, 0);
      addTooth(lowerLayout, "LOWER_LEFT_FIRST_MOLAR", true, "tooth_lower_molar", false, 1);
      addTooth(lowerLayout, "LOWER_LEFT_CANINE", true, "tooth_lower_canine", true, 2);
      addTooth(lowerLayout, "LOWER_LEFT_LATERAL_INCISOR", true, "tooth_lower_incisor", false, 3);
      addTooth(lowerLayout, "LOWER_LEFT_CENTRAL_INCISOR", true, "tooth_lower_incisor", false, 4);

      addTooth(lowerLayout, "LOWER_RIGHT_CENTRAL_INCISOR", true, "tooth_lower_incisor", false, 4);
      addTooth(lowerLayout, "LOWER_RIGHT_LATERAL_INCISOR", true, "tooth_lower_incisor", false, 3);
      addTooth(lowerLayout, "LOWER_RIGHT_CANINE", true, "tooth_lower_canine", true, 2);
      addTooth(lowerLayout, "LOWER_RIGHT_FIRST_MOLAR", true, "tooth_lower_molar", false, 1);
      addTooth(lowerLayout, "LOWER_RIGHT_SECOND_MOLAR", true, "tooth_lower_molar2", false, 0);

      // Both rows are inserted at index 1 of the main panel.
      mainPanel.insertChild(lowerLayout, 1);

      return mainPanel;
   }

   /**
    * Redraws every panel created by addTooth, in the order they were added.
    */
   public void refreshTeeth()
   {
      for (int i = 0; i < toothItems.size(); i++)
      {
         ToothEntryPanel item = toothItems.get(i);
         item.refreshDisplay();
      }
   } 
}
