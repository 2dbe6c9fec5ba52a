/*
 * Batch download of reference codes for table 66. The ReferenceCodeMessage is built from
 * getTableId(), and the job is enabled only while the approval state is 0.
 */
package app.clinical;

public final class GraphPresetsDownloadTask extends BatchProcessor
{
   @Override
   public EntityRequest createRequest()
   {
      // The table comes from getTableId(), so the request follows any override of it.
      EntityRequest rloRequest = new ReferenceCodeMessage(getTableId(), true);
      return rloRequest;
   }

   @Override
   public boolean isEnabled()
   {
      return AppState.getApprovalState() == 0; 
   }

   @Override
   public String getProgressMessage()
   {
      return Localizer.translateSimple("Downloading graph presets");
   }

   @Override
   public int getTypeId()
   {
      return 250;
   }
   
   @Override
   public int getTableId()
   {
      return 66;
   }

}
