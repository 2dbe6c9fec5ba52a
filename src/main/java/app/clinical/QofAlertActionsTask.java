/*
 * Downloads entity type 54 records in batches of 240, allowed only while the approval state is 0.
 */
package app.clinical;

public final class QofAlertActionsTask extends BatchProcessor<AlertTemplateLink> {
   
   @Override
   public int getEntityType() {
      return 54;
   }
   
   @Override
   public EntityRequest createRequest() {
      return new EntityRequest(54, true);
   }
   
   @Override
   public boolean isAllowed() {
      return AppState.getApprovalState() == 0;
   }
   
   @Override
   public int getBatchSize() {
      
      return 240;
   }
   
   @Override
   public String getTitle() {
      
      return Localizer.translateSimple("Downloading QOF alert actions");
   }
   
   @Override
   public void onAfterSave(SmartList<AlertTemplateLink> batch) {
      
      // Calls AlertTemplateLink.lockRegistry after each saved batch.
      AlertTemplateLink.lockRegistry();
   }
}
