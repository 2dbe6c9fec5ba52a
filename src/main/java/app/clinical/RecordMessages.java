/*
 * Builds user-facing texts for record sections. The empty-section message in the patient app adds
 * an access hint unless every active care episode's organisation grants full access. The other
 * methods give the texts for refreshing the foreground patient. requestRefresh always queues a
 * download job and returns any offline text. getRefreshErrorMessage runs the download itself and
 * returns null only when it succeeds.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Messages shown for sections of the patient record.
 */
public final class RecordMessages {

  public static String getEmptySectionMessage(boolean offerRequireAccess) {
    // The clinical app gives a generic message; the patient app adds an access hint when some
    // organisation lacks full access.
    if (!AppState.isPatientApp()) {
      return Localizer.translateSimple("This section of the record is empty.");
    } else {
      Patient p=Session.getForegroundPatient();
      String baseMessage = Localizer.translateSimple("This section of your record is empty.");
      if (!hasAccessToAll(p)) {
        baseMessage+=Localizer.translateSimple(" Some of your organisations have not given you access to the medical data they hold. See the Organisations screen for more details and how to request access.");
      }
      return baseMessage;
    }
  }

  /**
   * Returns false at the first episode whose organisation has no access entry, has neither service
   * flag 1 nor 128 enabled, or lacks record access; with no episodes it returns true.
   */
  private static boolean hasAccessToAll(Patient p) {
    ArrayList<CareEpisode> careEpisodes=p.getActiveCareEpisodesFiltered(false);
    for (int i=0; i < careEpisodes.size(); ++i) {
      OnlinePatientAccess patientAccess=p.findOnlineAccess(careEpisodes.get(i).getOrganisation());
      if (patientAccess == null) {
        return false;
      } else {
        boolean full=patientAccess.isServiceEnabled(1L) || patientAccess.isServiceEnabled(128L);
        if (!full) {
          return false;
        }
        if (!patientAccess.hasRecordAccess()) {
          return false;
        }
      }
    }
    return true;
  }

  public static void openLink(Object link) {
    if (link!=null) {
      // The link must be a String; any other type fails the cast.
      Dialogs.showLongMessage((String)link);
    }
  }

  public static String requestRefresh() {
    String msg="";
    // Being offline only sets the message: the download job is still queued below, so the caller
    // gets the offline text even though a refresh was requested.
    if (!ApiClient.isOnlineAndReady()) {
      msg=Localizer.translateSimple("This screen cannot be refreshed because you are offline.");
    }
    Patient p=Session.getForegroundPatient();
    DownloadPatientsTask task=new DownloadPatientsTask(p.getUniqueId());
    JobQueue.getInstance().addJob(task);
    return msg;
  }

  /**
   * When refreshing patient entries, this method returns an error should it fail, otherwise null.
   */
  public static String getRefreshErrorMessage() {
    if (!ApiClient.isOnlineAndReady()) {
      return Localizer.translateSimple("This screen cannot be refreshed because you are offline.");
    }
    String uniqueId=Session.getForegroundPatient().getUniqueId();
    DatabaseService db=DatabaseService.getInstance();
    Boolean result=db.getPatientState(0,uniqueId);
    // Only an explicit false state starts a download; a null or true state falls through to the
    // generic error text.
    if (result!=null && !result) {
      DownloadPatientsTask task=new DownloadPatientsTask(uniqueId);
      // A result of 0 from running the task counts as success.
      if (task.runAndRecordResult()==0) {
        return null;
      }
      return Localizer.translateSimple("There was an error refreshing the screen.");
    }
    return Localizer.translateSimple("There was an error refreshing the screen.");
  }

}
