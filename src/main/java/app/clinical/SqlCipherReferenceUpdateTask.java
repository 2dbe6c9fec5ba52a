/*
 * Asks the server for the versions of the reference databases. When the SQLCipherDB version
 * differs from the locally cached one, it shows a dialog whose action starts the reference
 * database update thread. Every outcome returns 0, except a request status of 1, which is returned
 * as 1.
 */
package app.clinical;

import java.util.HashMap;

/** Used for requesting version of the reference databases*/
public final class SqlCipherReferenceUpdateTask extends DownloadTask
{
  private int localVersion = -1;
  private int remoteVersion = -1;

  private ServerResponse requestVersions()
  {
    // Sends the job's unique id as the request name, with software version 1.
    ReferenceVersionsRequest request = new ReferenceVersionsRequest();
    request.setSoftwareVersion(1);
    request.setName(getJobUniqueId());
    return ApiClient.send(request);
  }

  @Override
  public int getTaskId()
  {
    return 277;
  }

  /**
   * Make a request for the versions and offer the update when the local version differs.
   */
  @Override
  public int performDownload()
  {
    int retval = 0;
    ServerResponse s = requestVersions();
    int status = s.getStatus();
    if (status == 0)
    {
      ReferenceVersionsReply reply = (ReferenceVersionsReply) s.getPayload();
      HashMap<String, Integer> versions = reply.getVersions();
      if (CollectionUtils.isNullOrEmptyHashMap(versions))
      {
        AppLogger.reportMessage("No current version of SqlCipher reference files on the web server. Not downloading reference data.");
        retval = 0;
      }
      else
      {
        Integer versionValue = versions.get("SQLCipherDB");
        remoteVersion = versionValue;
        localVersion = EntityVersion.getCachedValue(9000);
        // Any difference starts the offer, whether the remote version is newer or older than the
        // local one.
        if (localVersion == remoteVersion)
        {
          AppLogger.logLegacy("Not updating reference DB. remoteVersion=" + remoteVersion + ", localVersion=" + localVersion);
          retval = 0;
        }
        else
        {
          // The Runnable reads the localVersion and remoteVersion fields when it runs, not when it
          // is created, so it uses whatever this task last stored in them.
          final Runnable action = new Runnable()
          {
            @Override
            public void run()
            {
              ReferenceDbUpdater.startUpdateThread(localVersion, remoteVersion);
            }
          };
          HashMap fileSizes = reply.getFileSizes();
          String fileSize = (String) fileSizes.get("SQLCipherDB");
          String message = Localizer.formatObject("The reference files need updating and will download automatically. The download size is {0}.", fileSize);
          // The dialog key includes this task's unique id.
          Dialogs.showLegacyRunnableDialog(message, "px.mw.core.message_util.protocol_dialog" + getUniqueId(), action);
          retval = 0;
        }
      }
    }
    else if(status == 1)
    {
      retval = 1;
    }
    else
    {
      retval = 0;
    }
    return retval;
  }

  @Override
  public String getProgressMessage()
  {
    return Localizer.translateSimple("Updating drugs and Read codes");
  }

  @Override
  public boolean isEnabled()
  {
    return true;
  }
}
