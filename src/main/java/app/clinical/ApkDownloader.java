/*
 * Downloads the app's update APK on a background run and lets other threads block until that run
 * finishes. run asks the server for the update file's path, CRC and directory flag through
 * fetchUpdateFileInfo. It then checks whether the APK already on disk matches that CRC and the
 * app's package name. If not, it downloads with downloadWithRetry and loops back to verify the new
 * file. Whatever the outcome, notifyDownloadComplete records the result under completionLock and
 * wakes any thread waiting in isValid. The server query and the download retry with a fixed
 * 10-second pause and no attempt limit, so a run can block for a long time.
 */
package app.clinical;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.NotificationHelper;
import px.mw.android.screen.widget.ProgressNotification;
import px.mw.android.util.AppContextHelper;

public class ApkDownloader implements ClientConfiguration
{

  //----------------------------------------------------------------------------------------------------------------------

  private static final Object DOWNLOAD_LOCK = new Object();
  /**
   * When true and the run ends in success, run shows a notification asking the user to restart to
   * install the update.
   */
  private boolean restartAfterInstall = false;

  //----------------------------------------------------------------------------------------------------------------------

  final private Object completionLock = new Object();
  /**
   * Set only by notifyDownloadComplete and never reset, so once a run has finished, later isValid
   * calls return at once. It is read and written only while holding completionLock.
   */
  private boolean downloadComplete = false;
  /**
   * Holds meaning only once downloadComplete is true; isValid returns it after its wait loop ends.
   */
  private boolean downloadSucceeded = false;


  //======================================================================================================================

  public ApkDownloader( final boolean restartAfterInstall )
  {
    this.restartAfterInstall = restartAfterInstall;
  }

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Extract a file info from the xml tag (path, crc code and directory flag)
   * @param xml tag for parsing
   * @return resultant entry
   */
  private FileEntry parseFileInfo( XmlTag xml )
  {
    // With no single child there is no file entry; null makes fetchUpdateFileInfo log the XML
    // path, pause and ask the server again.
    XmlTag child = xml.getSingleChild();
    if( child == null )
      return null;

    String name = child.getName();
    // Only a child named exactly "file" is accepted; any other name is reported and treated like a
    // missing entry.
    if( !name.equals( "file" ) )
    {
      AppLogger.reportMessage( "Unexpected childName: [" + name + "]" );
      return null;
    }

    String path = child.getAttributeValue( "Path" );
    // isDownloadedApkValid compares this CRC against the checksum computed from the local APK
    // file.
    long crc = child.getLong( "CRC" );
    boolean isDir = child.getBooleanAttr( "IsDirectory" );
    return new FileEntry( path, crc, isDir );
  }

  //----------------------------------------------------------------------------------------------------------------------

  private boolean isDownloadedApkValid( FileEntry file )
  {
    // Three checks run in order: the file exists, its CRC matches, and its package matches the
    // app's. A missing file or a CRC mismatch just returns false so run starts a fresh download.
    File f = AppVersionInfo.getApkFile();
    if( !f.exists() )
    {
      AppLogger.logInfo( "Existing APK " + f + " doesn't already exist" );
      return false;
    }

    final long expectedCrc = file.getCrc();
    final long crc = AppVersionInfo.crcOf( f );
    if( crc != expectedCrc )
    {
      AppLogger.logInfo( "CRC mismatch for " + f + ": " + crc + " (expected " + expectedCrc + ")" );
      return false;
    }

    final String actualPackage = AppVersionInfo.getAppPackageName();
    final String apkPackage = AppVersionInfo.getArchivePackageName( f );
    // A package mismatch is the only failure here that shows the user an error dialog and pauses
    // 10 seconds before run downloads again.
    if( !actualPackage.equals( apkPackage ) )
    {
      AppLogger.reportMessage( "Downloaded APK " + f + " has invalid package name: " + apkPackage + " (expected " + actualPackage + ")" );
      Dialogs.showLegacyDefault( AppContextHelper.getStringById( R.string.pxsupdateactivity_error_downloading_updates ) );
      sleepAfterError();
      return false;
    }

    return true;
  }

  //----------------------------------------------------------------------------------------------------------------------

  private void notifyDownloadComplete( boolean success )
  {
    AppLogger.logInfo( "APK download complete, success = " + success );

    // Both flags are written and notifyAll is called under the same lock isValid waits on. A
    // waiter therefore cannot miss the wake-up between testing downloadComplete and calling wait.
    synchronized( completionLock )
    {
      downloadComplete = true;
      downloadSucceeded = success;
      completionLock.notifyAll();
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Attempt to download a new APK
   * @return the downloader's response code, or 2 on an I/O error
   */
  private int performDownload( final ProgressNotification pn )
  {
    BufferedOutputStream outStream = null;
    try
    {
      File f = AppVersionInfo.getApkFile();
      File d = f.getParentFile();
      // A failed mkdirs is only logged; opening the file below then throws an IOException, which
      // returns 2, and downloadWithRetry treats that as a retryable error.
      if( !d.exists() && !d.mkdirs() )
        AppLogger.logInfo( "Failed to create " + d );

      AppContextHelper.getAppContext();
      outStream = new BufferedOutputStream( new FileOutputStream( f ) );
      ChunkedDownloader helper = new FileDownloadWriter( new SoftwareUpdateApkRequest() , outStream );
      helper.setProgressListener( pn );
      AppLogger.logInfo( "About to attempt download APK" );
      // downloadWithRetry reads code 0 as success and code 5 as an invalid reply; every other code
      // is retried.
      int responseCode = helper.download( 0 , true );
      AppLogger.logInfo( "APK download attempt complete, responseCode = " + responseCode );
      return responseCode;
    }
    catch( IOException e )
    {
      AppLogger.logThrowable( e );
      return 2;
    }
    finally
    {
      // Runs on every path, including when the file could not be opened and outStream is still
      // null.
      IoUtils.closeQuietly( outStream );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Download a new APK, retrying after errors
   * @return true iff the file was successfully downloaded
   */
  private boolean downloadWithRetry()
  {
    boolean success = false;
    ProgressNotification pn = new ProgressNotification( AppContextHelper.getStringById( R.string.pxversionutilandroid_downloading_updates ) );
    pn.cancel();
    try
    {
      for( ; ; )
      {
        // Each attempt resets the notification to indeterminate before performDownload attaches it
        // as the progress listener.
        pn.setIndeterminate();

        final int dlRet = performDownload( pn );
        // Example: codes 2, 2, 0 give two 10-second pauses and then success. A 5 stops at once
        // with failure, and there is no cap on the number of retries.
        if( dlRet == 0 )
        {
          success = true;
          break;
        }
        else if( dlRet == 5 )
        {
          AppLogger.reportMessage( "Invalid reply from server, failing download" );
          break;
        }
        sleepAfterError();
      }
    }
    finally
    {
      // On success the progress notification is shown; otherwise it is dismissed, including when
      // an exception escapes the loop.
      if( success )
        pn.show();
      else
        pn.dismiss();
    }

    return success;
  }

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * @return the update file info sent by the server, retrying after errors;
   * null (with error logged) if the server replies with success or with an invalid reply.
   */
  private FileEntry fetchUpdateFileInfo()
  {
    // Repeats until the server returns a parsable file entry or one of the two statuses that end
    // the download.
    for( ; ; )
    {
      CheckVersionMessage msg = new CheckVersionMessage();
      msg.setCheckEnabled( false );
      ServerResponse response = ApiClient.sendMessage( msg, true );
      int responseCode = response.getStatus();

      // Status 0 is logged as a success response arriving after the download has begun. Returning
      // null makes run stop without success.
      if( responseCode == 0 )
      {
        AppLogger.reportMessage( "Got success response from check version message, but we've already started the download - Probably reverted the release" );
        return null;
      }
      else if( responseCode == 5 )
      {
        AppLogger.reportMessage( "Invalid reply from server, failing download" );
        return null;
      }
      else
      {
        // For any other status only a VersionCheckedReply whose settings hold a valid "file" child
        // ends the loop. Other payload types and parse failures pause and retry.
        ReplyMessage replyMsg = response.getPayload();
        if( replyMsg instanceof VersionCheckedReply )
        {
          XmlTag xml = ( (VersionCheckedReply) replyMsg ).getAppSettings();
          FileEntry ret = parseFileInfo( xml );
          if( ret != null )
            return ret;

          AppLogger.reportMessage( "Failed to retrieve update file from XML: " + xml.getPathOf() );
        }
        sleepAfterError();
      }
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Sleep for a few seconds after an error
   */
  private void sleepAfterError()
  {
    // The pause is a fixed 10,000 ms (10 seconds) with no back-off.
    final int waitMillis = 10000;
    AppLogger.logInfo( "Sleeping for " + waitMillis + " after error" );
    try
    {
      Thread.sleep( waitMillis );
    }
    catch( InterruptedException e )
    {
      AppLogger.logThrowable( e );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Wait until the download has finished.
   *
   * @return true iff the download succeeded.
   */
  @Override public boolean isValid()
  {
    // Blocks the caller until run has finished, however many retries that takes. The loop re-tests
    // downloadComplete, so spurious wake-ups and interrupts, which are only logged, do not end the
    // wait early.
    synchronized( completionLock )
    {
      while( !downloadComplete )
      {
        try
        {
          completionLock.wait();
        }
        catch( InterruptedException e )
        {
          AppLogger.logThrowable( e );
        }
      }
      return downloadSucceeded;
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  @Override
  public void run()
  {
    AppLogger.logInfo( "Initialising APK downloading" );
    AppLogger.reportMessage( "Invalid method called." );

    // The lock is static, so run calls on different instances are serialised and only one
    // verify-and-download loop works on the APK file at a time.
    synchronized( DOWNLOAD_LOCK )
    {
      boolean success = false;
      try
      {
        for( ; ; )
        {
          FileEntry entry = fetchUpdateFileInfo();
          if( entry == null )
          {
            AppLogger.logInfo( "Failed to retrieve APK file info" );
            break;
          }

          // Example: on the first pass there is no file, so a download starts; continue then
          // re-fetches the info, and the second pass finds a matching CRC and succeeds. Success is
          // reported only after a file passes verification.
          if( isDownloadedApkValid( entry ) )
          {
            AppLogger.logInfo( "Verified APK downloaded" );
            success = true;
            break;
          }

          AppLogger.logInfo( "Starting APK download" );
          if( downloadWithRetry() )
            continue;

          AppLogger.logInfo( "APK download failed" );
          break;
        }

      }
      finally
      {
        // The finally block releases threads waiting in isValid even if an exception escapes the
        // loop.
        notifyDownloadComplete( success );
        if( restartAfterInstall && success )
        {
          Context ctx = AppContextHelper.getAppContext();
          NotificationHelper.showNotificationFromResources( ctx,
                                                            R.string.pxversionutilandroid_restart_to_install_updates, // title
                                                            R.string.pxversionutilandroid_restart_to_install_updates_message, // body
                                                            1,
                                                            true );
        }
      }
    }

  }

  //----------------------------------------------------------------------------------------------------------------------

}
