/*
 * Background job, enabled only when observations mode is on, that deletes stale cached resource
 * files, then fetches any missing ones, and reports 0 from execute.
 */
package app.clinical;

public final class EscalationDownloadTask extends BaseJob
{
   @Override
   public int execute()
   {
      ResourceCache.deleteStaleFiles();
      ResourceCache.fetchMissingResources();
      
      return 0;
   }

   @Override
   public boolean isEnabled()
   {
      return ObsMode.isObsEnabled(); 
   }

   @Override
   public String getProgressMessage()
   {
      return Localizer.translateSimple("Downloading escalation guidance");
   }

   @Override
   public int getTypeId()
   {
      return 269;
   }

   
}
