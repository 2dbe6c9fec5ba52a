/*
 * Batch processor that downloads code mappings with a reference code request for type 64. It
 * clears the CodeMapping cache after each save, so later code lookups do not return mappings held
 * from before.
 */
package app.clinical;

public final class CodeMappingDownloadTask extends BatchProcessor<CodeMapping>
{
  @Override
  public void onAfterSave(SmartList<CodeMapping> dataList) {
    super.onAfterSave(dataList);
    CodeMapping.clearCache();
  }

  @Override
  public EntityRequest createRequest()
  {
    return new ReferenceCodeMessage(getReferenceType(), false);
  }

  @Override
  public String getProgressText()
  {
    return Localizer.translateSimple("Downloading code mappings");
  }

  @Override
  public int getMessageType()
  {
    return 248;
  }

  @Override
  public boolean isEnabled()
  {
    return true;
  }

  @Override
  public int getReferenceType()
  {
    return 64;
  }
}
