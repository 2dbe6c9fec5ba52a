/*
 * Refresh task for the location table, downloading its entities through an EntityRequest on table
 * 57. It is enabled and refreshable only while observation mode is on, and it shows a translated
 * progress message.
 */
package app.clinical;

public class LocationDownloadTask extends IndexedRefreshTable<Location>
{
  @Override
  public int getTableId()
  {
    return 57;
  }

  @Override
  public int getTaskId()
  {
    return 242;
  }

  @Override
  public EntityRequest getDataSource()
  {
    return new EntityRequest(57, true);
  }

  @Override
  public boolean isEnabled()
  {
    return ObsMode.isObsEnabled();
  }

  @Override
  public boolean isRefreshable()
  {
    return ObsMode.isObsEnabled();
  }

  @Override
  public String getProgressMessage()
  {
    return Localizer.translateSimple("Downloading locations");
  }
}
