/*
 * Reports the installed app's version name, version code and checksum through the package manager,
 * and serves as an XmlSerializable whose tag is the version name. Each lookup goes through the app
 * context on every call. Failures are logged and turned into defaults (-1, an empty string or
 * null) instead of being thrown. writeTo links a version-check reply to the server response and,
 * unless the check is disabled, starts an ApkDownloader on its own thread. recordVersion stamps
 * the running package's checksum onto the CursorPosition returned by AppState.getClock().
 */
package app.clinical;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import px.mw.android.PxApplication;
import px.mw.android.util.AppContextHelper;

public class AppVersionInfo implements XmlSerializable
{
  public static File getApkFile()
  {
    // Builds a fixed relative path under the external storage root; this method does not check
    // whether the file exists.
    File sdCardRoot = Environment.getExternalStorageDirectory();
    String fileName = "SystmOneMobileWorkingAndroid" + "//" + "MobileWorkingAndroid.apk";
    return new File(sdCardRoot, fileName);
  }

  /**
   * Checksums the package code path of the running app, so the value follows the installed package
   * rather than the file from getApkFile.
   */
  private static long getApkCrc()
  {
    Context application = AppContextHelper.getAppContext();
    String fileName = application.getPackageCodePath();
    return crcOf(new File(fileName));
  }

  /**
   * Returns -1 when FileChecksum throws an IOException, after logging the file and the exception.
   */
  public static long crcOf(File file)
  {
    try
    {
      return FileChecksum.checksum(file);
    }
    catch (IOException e)
    {
      String message = "Error calculating CRC of " + file;
      AppLogger.logInfo(message);
      AppLogger.logThrowable(e);
      return -1;
    }
  }

  /**
   * Flags 0 asks for the basic package fields only. Any Throwable is logged and yields null, which
   * the getters below map to defaults.
   */
  private static PackageInfo getPackageInfo()
  {
    Context context = AppContextHelper.getAppContext();
    PackageManager packageManager = context.getPackageManager();
    String packageName = context.getPackageName();
    PackageInfo info = null;

    try
    {
      int flags = 0;
      info = packageManager.getPackageInfo(packageName, flags);
    }
    catch (Throwable e)
    {
      String message = "Error getting PackageInfo for " + packageName;
      AppLogger.logInfo(message);
      AppLogger.logThrowable(e);
    }

    return info;
  }

  /**
   * Reads package details from an archive file on disk rather than from the installed app; it
   * returns null, after logging, on any failure.
   */
  private static PackageInfo getArchivePackageInfo(File file)
  {
    Context context = AppContextHelper.getAppContext();
    PackageManager packageManager = context.getPackageManager();
    String filePath = file.getPath();
    PackageInfo info = null;

    try
    {
      int flags = 0;
      info = packageManager.getPackageArchiveInfo(filePath, flags);
    }
    catch (Throwable e)
    {
      String message = "Error getting PackageInfo for " + filePath;
      AppLogger.logInfo(message);
      AppLogger.logThrowable(e);
    }

    return info;
  }

  public static String getAppPackageName()
  {
    return AppContextHelper.getAppContext().getPackageName();
  }

  public static String getArchivePackageName(File file)
  {
    PackageInfo info = getArchivePackageInfo(file);

    if (info != null)
    {
      return info.packageName;
    }

    return "";
  }

  public static int getVersionCode()
  {
    PackageInfo info = getPackageInfo();

    if (info != null)
    {
      return info.versionCode;
    }

    return -1;
  }

  /**
   * Combines name and code: name "2.1" with code 45 gives "2.1 (45)". Without package info the
   * result is " (-1)".
   */
  public static String getVersionLabel()
  {
    return "" + getVersionName() + " (" + getVersionCode() + ")";
  }

  public static String getVersionName()
  {
    PackageInfo info = getPackageInfo();

    if (info != null)
    {
      return info.versionName;
    }

    return "";
  }

  /**
   * Tests the FLAG_DEBUGGABLE bit of the application's flags.
   */
  private static boolean isDebuggable()
  {
    PxApplication application = PxApplication.getInstance();
    int flags = application.getApplicationInfo().flags;
    return (flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
  }

  @Override
  public boolean isValid()
  {
    boolean approved = AppState.isDeviceApproved();
    boolean coderMode = AppState.isCoderMode();
    boolean debuggable = isDebuggable();

    // Valid when the device is approved, in coder mode, or the build is debuggable.
    return approved || coderMode || debuggable;
  }

  @Override
  public String getTag()
  {
    return getVersionName();
  }

  /**
   * For a CheckVersionMessage, the view model is cast to a VersionCheckedReply, filled from data
   * and handed to target, and a disabled check returns before any download starts. For any other
   * source a downloader still starts, but with doNotFetchApk true, because there is no reply to
   * take its configuration.
   */
  @Override
  public void writeTo(XmlTag data, PatientRecordModel source, ServerResponse target)
  {
    boolean isVersionCheck = source instanceof CheckVersionMessage;
    VersionCheckedReply versionReply = null;

    if (isVersionCheck)
    {
      CheckVersionMessage message = (CheckVersionMessage) source;
      versionReply = (VersionCheckedReply) source.getViewModel();
      versionReply.setAppSettings(data);
      target.setVersionReply(versionReply);

      if (message.isCheckEnabled() == false)
      {
        return;
      }
    }

    boolean updateAstrum = (versionReply != null);
    boolean doNotFetchApk = updateAstrum == false;
    ApkDownloader requestor = new ApkDownloader(doNotFetchApk);

    if (updateAstrum)
    {
      versionReply.setConfiguration(requestor);
    }

    String threadName = "VersionDownloaderApk";
    // The downloader runs on its own thread, so writeTo returns without waiting for it.
    Thread thread = new Thread(requestor, threadName);
    thread.start();
  }

  /**
   * Overwrites the clock's id with the running package's checksum, which is -1 on a read error,
   * sets its status to 1, and logs the id with the version label.
   */
  public void recordVersion()
  {
    CursorPosition appVersion = AppState.getClock();
    appVersion.setId(getApkCrc());
    appVersion.setStatus(1);
    AppLogger.logInfo("SoftwareVersionId = " + appVersion.getId() + " - AndroidVersion = " + getVersionLabel());
  }

  @Override
  public String getTitle()
  {
    return "aihealthPatientChnliveProduction";
  }
}
