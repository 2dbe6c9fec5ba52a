/*
 * Batch processor that downloads reference codes of type 44 with the request flag set. It runs
 * only while AppState.isOnlineOrBrigid is true, and its progress text is the translated title.
 */
package app.clinical;

public class VaccinationPickList extends BatchProcessor
{
  public static final String TITLE = Localizer.translateSimple("Vaccination pick list");

  @Override
  public EntityRequest createRequest()
  {
    return new ReferenceCodeMessage(getReferenceType(), true);
  }

  @Override
  public String getProgressText()
  {
    return TITLE;
  }

  @Override
  public boolean isEnabled()
  {
    return AppState.isOnlineOrBrigid();
  }

  @Override
  public int getMessageType()
  {
    return 231;
  }

  @Override
  public int getReferenceType()
  {
    return 44;
  }
}
