/*
 * An UploadTask whose state is a list of patient ids, stored as repeated PatientId values by
 * writeState and read back by readState.
 */
package app.clinical;

import java.util.Collection;

/**
 * Refreshes the cached patient names.
 * @see PatientDetailsCache
 */
public final class PatientNameCacheTask extends UploadTask
{
  private SmartList<String> patientIds = null;

  @Override
  public int getResultCode()
  {
    // Returns 0 when PatientDetailsCache reports that the ids need refreshing, and 1 otherwise.
    return (PatientDetailsCache.needsRefresh(patientIds)) ? 0 : 1;
  }

  @Override
  public String getUniqueId()
  {
    // Built from the object's identity hash, so two tasks for the same ids get different unique
    // ids.
    return "" + System.identityHashCode(this);
  }

  @Override
  public void readState(XmlTag task)
  {
    patientIds = task.getValues("PatientId");
  }

  @Override
  public void writeState(XmlTag task)
  {
    task.addChildValues("PatientId", patientIds);
  }

  @Override
  public String getProgressMessage()
  {
    return Localizer.translateSimple("Downloading data");
  }

  public PatientNameCacheTask(Collection<String> patientIds)
  {
    this(new SmartList<String>(patientIds));
  }

  public PatientNameCacheTask(SmartList<String> patientIds)
  {
    this.patientIds = patientIds;
  }

  @Override
  public boolean isCacheable()
  {
    return true;
  }

  @Override
  public String getTitle()
  {
    return "Caching patient names";
  }

  /**
   * Leaves patientIds null until readState fills it.
   */
  public PatientNameCacheTask()
  {
  }

  @Override
  public int getTaskId()
  {
    return 309;
  }
}
