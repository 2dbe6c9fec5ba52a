/*
 * A card that shows a patient summary. The title is the correspondence name. The caption holds, on
 * separate lines, the NHS number or a PAS identifier, the first non-blank email, the preferred
 * telecom and the birth date. A null patient shows a translated "Not found" with an empty caption.
 */
package app.clinical;

class EventDetailPanel extends AbstractCompoundWidget
{
   private CardPanel contentPanel = null;
      
   public EventDetailPanel(Screen isArg)
   {
      super(isArg);
      initLayout();
   }
      
   @Override
   protected ActionContainer createLayout(Screen isArg)
   {                  
      RowWrapper layout = isArg.createPanel(LayoutContainer.Orientation.VERTICAL); 
                           
      contentPanel = new CardPanel(isArg, false, true, false);
      layout.addChild(contentPanel);
      
      return layout;
   }
      
   public void showPatient(Patient patientArg)
   {
       String email = "";
       if (patientArg == null)
       {
          contentPanel.setTitleText(Localizer.translateSimple("Not found"));
          contentPanel.setCaptionText("");
          
          return;
       }
       
       String patientName = patientArg.getCorrespondenceName();
       String nhsNumber = patientArg.getNhsNumber();
                                                
       SmartList<String> slEmail = SmartList.ofNonBlank(patientArg.getEmail());
       // The email stays empty when the patient has no non-blank address.
       if (!SmartList.isEmpty(slEmail))
          email = slEmail.get(0);
       
       DateTime dob = patientArg.getBirthDate();
       // The precision is set before toString so the birth date text is formatted at that
       // precision.
       dob.setPrecision((byte) 1);                                  
       String birthDate = dob.toString();
       
       String phone = StringUtils.toSafeString(patientArg.getPreferredTelecom());
       
       // Fall back to the PAS identifier when there is no NHS number
       if (StringUtils.isBlank(nhsNumber))
       {    
          Pair<Short, String> tPasId = PasIdTypes.getPasId(patientArg);       
          short pasType = tPasId.getFirst();
          // A PAS type of -1 leaves the NHS number blank.
          if (pasType != -1)
             nhsNumber = PasIdTypes.withPasIdSuffix(pasType, tPasId.getSecond());
       }
          
       // Each value goes on its own line of the caption, in this order.
       String caption =  StringUtils.join("\n", nhsNumber, email, phone, birthDate);
                       
       contentPanel.setTitleText(patientName);
       contentPanel.setCaptionText(caption);
   }
}
