/*
 * Lists the background patient's care episodes together with the user profile's partner
 * organisations, sorted by name. refreshOrganisations rebuilds the list when the screen is shown,
 * when a patient update completes, and when the user profile organisation is saved. The listeners
 * registered in hideFabButton are removed in showFabButton.
 */
package app.clinical;

import java.util.Comparator;

public class OrganisationsScreen extends SearchableListScreen implements CompletionCallback, StorableListener
{
   public OrganisationsScreen()
   {
      setTitleFormatted("Organisations");
   }

   @Override
   protected ListAdapter createAdapter()
   {
      return new OrganisationsAdapter<ClinicalEntity>(this);
   }
   
   /**
    * Episodes whose registration type has the bit tested below set are dropped. The rest are
    * sorted chronologically, joined with the partners, and re-sorted by name.
    */
   private void refreshOrganisations()
   {
      Patient patient = Session.getBackgroundPatient();

      // Concat episode entities with user-profile partners.
      SmartList<CareEpisode> episodes = patient.getEpisodes();

      SmartList<CareEpisode> filtered = SmartList.<CareEpisode, Boolean>filterEquals(episodes, Boolean.TRUE,
         new KeyExtractor<Boolean, CareEpisode>()
         {
            public Boolean keyOf(CareEpisode instance)
            {
               if(BitFlags.isSet(instance.getRegistrationType(), 1073741824L))
                  return Boolean.FALSE;
               else
                  return Boolean.TRUE;
            }
         });
      
      filtered.sortBy(CareEpisode.chronologicalComparator);

      SmartList<ClinicalEntity> concat = SmartList.<ClinicalEntity>concat(filtered, AppState.getUserProfile().getPartners());
      // Names come from the episode's organisation name or, for anything else, from a cast to
      // Organisation, so every non-episode entry must be an Organisation. A null name on either
      // side makes String.compareTo throw.
      concat.sortBy(new Comparator<ClinicalEntity>()
      {
         private String nameOf(ClinicalEntity entity)
         {
            if(entity instanceof CareEpisode)
               return ((CareEpisode)entity).getOrganisationName();
            else
               return ((Organisation)entity).getName();
         }
         
         public int compare(ClinicalEntity lhs, ClinicalEntity rhs)
         {
            return nameOf(lhs).compareTo(nameOf(rhs));
         }
      });
      
      getListAdapter().setItems(concat);
   }
   
   @Override
   public void hideFabButton()
   {
      super.hideFabButton();
      getListView().setHasDivider(false);

      // Registered with the value 12, which showFabButton passes again when removing it; the
      // patient listener drives onCompleted.
      DatabaseService.getInstance().addEntityListener(this, 12);
      PatientUpdateListener.getInstance().addListener(this);
      
      refreshOrganisations();
   }
   
   @Override
   public Object fetchRefreshData()
   {
      return RecordMessages.getRefreshErrorMessage();
   }

   @Override
   public void showFabButton()
   {
      super.showFabButton();
      DatabaseService.getInstance().removeEntityListener(this, 12);
      PatientUpdateListener.getInstance().removeListener(this);
   }
   
   @Override
   public void onCompleted()
   {
      refreshOrganisations();
   }

   @Override
   public boolean handleUnknownAction(String action)
   {
      // Only Search is handled here; returning false leaves all other actions to the caller.
      if (action.equals("Search"))
         OrganisationSearchScreen2.show();
      else
         return false;

      return true;
   }

   @Override
   protected boolean isSearchEnabled()
   {
      return false;
   }

   @Override
   public SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      return null;
   }

   @Override
   public void onRefreshResult(Object result)
   {
      RecordMessages.openLink(result);
   }

   @Override
   public boolean getRefreshable()
   {
      return true;
   }

   @Override
   public boolean mustNotifyOnUiThread()
   {
      return true;
   }

   /**
    * Refreshes only for an updated Organisation that equals the current user profile; other
    * storables are ignored.
    */
   @Override
   public void storablesUpdated(SmartList<? extends Storable> entities)
   {
      for(int idx =0; idx < SmartList.sizeOf(entities); idx++)
      {
         Storable entity = entities.get(idx);
         if((entity instanceof Organisation))
         {
            Organisation organisation = (Organisation)entity;
            if(AppState.getUserProfile().equals(organisation) == true)
            {
               refreshOrganisations();
            }
         }
      }
   }
   
   @Override
   public ViewItem createLayout()
   {
      // The Search snackbar is requested before the superclass builds the layout.
      showSnackbarTx("Search", "pat_organisations");
      return super.createLayout();
   }
}
