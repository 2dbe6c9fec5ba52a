/*
 * A compound widget that shows one centred line of caption-styled text in a vertical layout. The
 * constructor runs initLayout, createLayout creates and stores the label, and setCaption then
 * writes text into that label.
 */
package app.clinical;

class CaptionPanel extends AbstractCompoundWidget
{    
   private StyledText label = null;
      
   public CaptionPanel(Screen isArg)
   {
      super(isArg);
      initLayout();
   }
      
   @Override
   protected ActionContainer createLayout(Screen isArg)
   {     
      LayoutContainer layout = isArg.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
            
      label = isArg.createTextWithLines(0);      
      label.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
      layout.addAligned(label, LayoutContainer.Alignment.CENTRED);
      
      return layout;
   }
      
   public void setCaption(String captionArg)
   {
      label.setText(captionArg);
   }
}
