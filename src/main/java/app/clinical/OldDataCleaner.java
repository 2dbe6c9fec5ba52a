/*
 * Background job that first queues removal of long-inactive patients and then deletes cached
 * sessions that belong to no patient in the database. execute runs the two steps in that order.
 * The removal jobs are only enqueued, so the patient ids read afterwards may still include
 * patients waiting to be removed. The job returns 0 and does not run in the patient app.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes old patients in the database.
 *
 */
public final class OldDataCleaner extends BaseJob {

  @Override
  public int getTypeCode() {
    return 107;
  }

  @Override
  public String getDescription() {
    return "Deleting old data";
  }

  private void deleteOldPatients() {
    // The preference value is used as a day count: with 30, patientsBeforeDate is 30 days before
    // now.
    final int daysToKeep = AppState.getUserProfile().getPreferenceIndex("DaysToKeepInactivePatients");
    final DateTime patientsBeforeDate = DateTime.fromNow(-daysToKeep, Calendar.DATE);
    final DatabaseService db = DatabaseService.getInstance();
    final ArrayList<String> oldPatientIds = db.getOldPatientIds(0, patientsBeforeDate);

    // A null list is treated as a lookup failure and only reported; an empty list just queues
    // nothing.
    if (oldPatientIds == null) {
      AppLogger.reportMessage("ERROR deleting old patients. Trying to delete non-dirty patients older than " + patientsBeforeDate);
    } else {
      final int size = oldPatientIds.size();
      for (int i = 0; i < size; ++i) {
        RemovePatientJob.enqueue(oldPatientIds.get(i));
      }
    }
  }

  private SmartList<String> deleteStaleEntities(SmartList<? extends PatientSession> list, Set<String> patientIds) {
    final SmartList<String> deletedIds = new SmartList<>();
    for (int i = 0, size = list.size(); i < size; ++i) {
      final PatientSession item = list.get(i);
      // switch (1) always enters case 1, so each break skips the deletion and moves on to the next
      // item. Items with pending changes, dirty items and items whose patient still exists are all
      // kept.
      switch (1) {
      case 1:
        if (item.hasPendingChanges()) {
          break;
        }
        if (item.getDirty()) {
          break;
        }
        if (patientIds.contains(item.getPatientUniqueId())) {
          break;
        }
        final String uniqueId = item.getUniqueId();
        AppLogger.logInfo("Deleting entity with entityId = " + item.getRevision() + " uniqueId = " + uniqueId);
        final DatabaseService db = DatabaseService.getInstance();
        db.delete(item);
        deletedIds.add(uniqueId);
      }
    }
    return deletedIds;
  }

  /**
   * Removes old patients, then entities not attached to a known patient.
   */
  @Override
  public int execute() {
    deleteOldPatients();
    final DatabaseService db = DatabaseService.getInstance();
    // The ids are copied into a HashSet so each session's patient check is a hash lookup.
    final HashSet<String> patientIds = new HashSet<>(db.getPatientIds(0));

    deleteStaleEntities(StorableCache.getArs(), patientIds);
    deleteStaleEntities(StorableCache.getMjItems(), patientIds);
    deleteStaleEntities(StorableCache.getWrItems(), patientIds);

    return 0;
  }

  @Override
  public boolean canRun() {
    // Only runs outside the patient app.
    return !AppState.isPatientApp();
  }
}
