/*
 * Persistent job that sends the device id to the server once per run, returning 0 when the
 * response is OK or has status 6, and 1 otherwise.
 */
package app.clinical;

public class UpdateDeviceInfoTask extends BaseJob
{
  private String deviceId = "";

  public UpdateDeviceInfoTask(String deviceId)
  {
    this.deviceId = deviceId;
  }

  @Override
  protected int execute()
  {
    //Upload the information to the server
    final ServerResponse resp = ApiClient.send(new UpdateDeviceTask(deviceId));
    if (resp.isOk())
    {
      return 0;
    }
    else if (resp.getStatus() == 6)
    {
      return 0;
    }

    return 1;
  }

  @Override
  public boolean isPersistent()
  {
    return true;
  }

  @Override
  public String getName()
  {
    return "Update device info";
  }

  @Override
  public int getMessageType()
  {
    return 127;
  }
}
