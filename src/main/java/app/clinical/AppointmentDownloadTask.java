/*
 * Update notifier that builds a staff-unique-id request for appointments. It reports progress with
 * a translated "Downloading appointments" message and fixed progress and table codes, and it needs
 * connectivity only while ObsMode is enabled.
 */
package app.clinical;

public final class AppointmentDownloadTask  extends AbstractUpdateNotifier {

  public AppointmentDownloadTask() {
  }
  
  @Override
  public EntityRequest createScreen(final String uniqueId) {
    return new StaffUniqueIdCriteria(uniqueId);
  }

  @Override
  public int getProgressType() {
    return 202;
  }

  @Override
  public String getProgressMessage() {
    return Localizer.translateSimple("Downloading appointments");
  }

  @Override
  public int getTableId() {
    return 33;
  }

  @Override
  public boolean requiresConnectivity() {
    return ObsMode.isObsEnabled();
  }

  
  /**
   * Passes s to setEnabled.
   */
  public AppointmentDownloadTask(final boolean s) {
    setEnabled(s);
  }
}
