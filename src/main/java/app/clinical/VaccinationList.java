/*
 * Event filter for vaccinations that adds an optional VaccFilterType value, loaded from and saved
 * to the "Vaccinations" XML tag. A record matches when the base filter matches and the filter type
 * check passes. A filter type of exactly 0 is reported as a custom filter.
 */
package app.clinical;

public final class VaccinationList extends EventFilter<Vaccination> {
   
   private Long filterType = null;
     
   private boolean matchesFilterType(final Vaccination vaccination) {
      
      boolean result;
      
      // Every branch yields true; a value other than null or 0 is also reported as an unexpected
      // message.
      if(      filterType == null                           ) { result = true;  }
      else if (filterType.longValue()   == 0L ) { result = true;  }
      else                                                  {
         
         result = true;
         AppLogger.reportMessage("Unexpected filterType " + filterType);
      }
      
      return(result);
   }
   
   
   @Override
   public void loadFields(final XmlTag main) {
      
      super.loadFields(main);
      
      // Null when the attribute is absent.
      filterType = main.getLongObject("VaccFilterType" );
   }

   
   @Override
   public void saveFields(final XmlTag main) {
      
      super.saveFields(main);
      
      // Written only when not null, so a null type is left out of the tag and reads back as null.
      main.setLongIfPresent("VaccFilterType" , filterType );
   }
   
   
   @Override
   public String  getTagName()          { return "Vaccinations"; }
   @Override
   public boolean hasCustomFilter()     {
      
      // True only when the value is explicitly 0; null gives false.
      return filterType != null && filterType.longValue() == 0L;
   }

   @Override
   protected boolean matchesRecord(final Vaccination vaccination,
                                   final Patient      patient) {
      
      boolean result = false;

      if(super.matchesRecord(vaccination, patient)) {
            
         if(matchesFilterType(vaccination)) { result = true; }
      }
      
      return(result);
   }
}
