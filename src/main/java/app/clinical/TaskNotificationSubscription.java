/*
 * Record linking a clinical task to a context uid to notify. Factories fill it from AppState for
 * either a given context or the current staff member. The finders search the index by the "T:"
 * task key that getSearchFields produces and skip deleted entries. Deletion is soft: a copy gets a
 * deleted context value and is saved with SaveEntityJob. The fields are read from and written to
 * XML attributes.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskNotificationSubscription extends BaseRecord {
 
  private String prunitUid = "";
  private String taskUid = "";
  private ContextValue created = ContextValue.ofNow();
  private ContextValue deleted = new ContextValue();
  private DateTime dtTouch = DateTime.empty();
  private String contextToNotifyUid = "";
  
  /**
   * markNew flags the instance as new before any fields are filled.
   */
  public static TaskNotificationSubscription createEmpty() {
    final TaskNotificationSubscription instance = new TaskNotificationSubscription();
    instance.markNew();
    return instance;
  }
  
  /** Creates a new instance for the specified context */
  public static TaskNotificationSubscription createForContext(final ClinicalTask task, final String contextUid) {
    // Same as createNow except that the context to notify is the given uid instead of the
    // logged-on staff id.
    final TaskNotificationSubscription instance = createEmpty();
    instance.prunitUid = AppState.getOrganisationUniqueId();
    instance.taskUid = task.getUniqueId();
    instance.created = ContextValue.ofCurrentUser();
    instance.contextToNotifyUid = contextUid;
    return instance;
  }
  
  public static TaskNotificationSubscription createNow(final ClinicalTask task) {
    final TaskNotificationSubscription instance = createEmpty();
    instance.prunitUid = AppState.getOrganisationUniqueId();
    instance.taskUid = task.getUniqueId();
    instance.created = ContextValue.ofCurrentUser();
    // The current staff member is the context to notify.
    instance.contextToNotifyUid = AppState.getStaffUniqueId();
    return instance;
  }
  
  public static TaskNotificationSubscription findByContext(final ClinicalTask task, final String contextUid) {
    final String taskUid = task.getUniqueId();
    // The lookup key "T:" plus the task uid matches the first search field written by
    // getSearchFields.
    final ArrayList<BaseRecord> entities = DatabaseService.getInstance().findByIndex(114, "T:" + taskUid);
    for (int i = 0; i < entities.size(); i++) {
      final TaskNotificationSubscription result = (TaskNotificationSubscription) entities.get(i);
      final String contextUidToNotify = result.getContextUid();
      // Returns the first non-deleted entry whose context uid equals the given one, or null when
      // none matches.
      if (!result.isMarkedDeleted() && contextUidToNotify.equals(contextUid)) {
        return result;
      }
    }
    return null;
  }
  
  public static TaskNotificationSubscription findCurrent(final ClinicalTask task) {
    final String staffUid = AppState.getStaffUniqueId();
    final String taskUid = task.getUniqueId();
    final ArrayList<BaseRecord> entities = DatabaseService.getInstance().findByIndex(114, "T:" + taskUid);
    for (int i = 0; i < entities.size(); i++) {
      final TaskNotificationSubscription result = (TaskNotificationSubscription) entities.get(i);
      final String contextUidToNotify = result.getContextUid();
      // Like findByContext with the logged-on staff id as the context.
      if (!result.isMarkedDeleted() && contextUidToNotify.equals(staffUid)) {
        return result;
      }
    }
    return null;
  }
  
  public static SmartList<TaskNotificationSubscription> findActiveForPatient(final ClinicalTask task) {
    final SmartList<TaskNotificationSubscription> result = new SmartList<>();
    final String taskUid = task.getUniqueId();
    final ArrayList<BaseRecord> entities = DatabaseService.getInstance().findByIndex(114, "T:" + taskUid);
    for (int i = 0; i < entities.size(); i++) {
      final TaskNotificationSubscription entry = (TaskNotificationSubscription) entities.get(i);
      // Keeps every non-deleted subscription for the task, whatever its context.
      if (!entry.isMarkedDeleted()) {
        result.add(entry);
      }
    }
    return result;
  }
  
  /** Saves a new instance to the logged on user for the specified Task */
  public static void saveNew(final ClinicalTask task) {
    // Creates the subscription for the logged-on staff member and saves it.
    final TaskNotificationSubscription model = createNow(task);
    SaveEntityJob.save(model);
  }

  public static void deleteCurrent(final ClinicalTask task) {
    final ClinicalEntity clinicalEntity = findCurrent(task);
    // Does nothing when the current user has no active subscription.
    if (clinicalEntity != null) {
      // The deleted value is set on the result of copyEntity, not on the record the lookup
      // returned.
      final TaskNotificationSubscription existing = (TaskNotificationSubscription) clinicalEntity.copyEntity();
      existing.setDeleted(ContextValue.ofCurrentUser());
      SaveEntityJob.save(existing);
    }
  }
  
  @Override
  public void readFields(final XmlTag currentRoot) {
    // Each missing uid attribute falls back to the same fixed default string.
    this.prunitUid = currentRoot.getAttribute("PrunitUid", "ffffffffffffffff");
    this.taskUid = currentRoot.getAttribute("TaskUid", "ffffffffffffffff");
    // The created and deleted context values are read and written under the "Created" and
    // "Deleted" prefixes.
    created.loadDefault(currentRoot, "Created");
    deleted.loadDefault(currentRoot, "Deleted");
    // A missing DtTouch gives an empty DateTime.
    dtTouch = currentRoot.getDateTimeOrAttr("DtTouch", DateTime.empty());
    this.contextToNotifyUid = currentRoot.getAttribute("ContextToNotifyUid", "ffffffffffffffff");
  }

  @Override
  public void writeFields(final XmlTag currentRoot, final boolean includeInternalFields) {
    currentRoot.setAttribute("PrunitUid", prunitUid);
    currentRoot.setAttribute("TaskUid", taskUid);
    created.saveWithPrefix(currentRoot, "Created");
    deleted.saveWithPrefix(currentRoot, "Deleted");
    currentRoot.setDateTimeAttr("DtTouch", dtTouch);
    currentRoot.setAttribute("ContextToNotifyUid", contextToNotifyUid);
  }

  @Override
  public SmartList<String> getSearchFields() {
    final SmartList<String> al = new SmartList<>();
    // For task "abc" and context "xyz" this gives ["T:abc", "C:xyz"].
    al.add("T:" + taskUid);
    al.add("C:" + contextToNotifyUid);
    return al;
  }
  
  /**
   * A subscription counts as deleted once its deleted context value has a date.
   */
  public boolean isMarkedDeleted() {
    return deleted.hasDate();
  }
  
  /**
   * A deleted subscription never has pending changes. Otherwise it follows its task; with no local
   * task it is pending only while created is later than DateTime.offsetFromNow(5, Calendar.MINUTE).
   */
  @Override
  public boolean hasPendingChanges() {
    if (isMarkedDeleted()) {
      return false;
    }
    final ClinicalTask task = (ClinicalTask) DatabaseService.getInstance().findByUniqueId(5, taskUid);
    // Finds the task by uid in the store (the 5 here is a table id, not the 5-minute offset). When
    // the task is found, its own pending state is returned.
    return task == null ? created.getDate().isAfter(DateTime.offsetFromNow(5, Calendar.MINUTE)) : task.hasPendingChanges();
  }
  
  @Override
  public boolean isSelectable() {
    // Selectable only when AppState.isOnlineOrBrigid is true.
    return AppState.isOnlineOrBrigid();
  }
  
  public String getContextUid() {
    return contextToNotifyUid;
  }

  @Override
  public boolean isOnline() {
    return true;
  }

  @Override
  public boolean isSynchronised() {
    return false;
  }

  @Override
  public String getStatusText() {
    return "Task Notification Subscription";
  }
  
  @Override
  public int getValue() {
    return 493;
  }

  @Override
  public int getRevision() {
    return 114;
  }
  
  public String getTaskUid() {
    return taskUid;
  }
  
  public void setDeleted(final ContextValue deleted) {
    this.deleted = deleted;
  }
  
  @Override
  public String getTagName() {
    return "TaskNotification";
  }

  /**
   * Keys subscriptions by the context uid they notify.
   */
  public static final KeyExtractor<String, TaskNotificationSubscription> keyExtractor = new KeyExtractor<String, TaskNotificationSubscription>() {
    @Override public String keyOf(TaskNotificationSubscription t) {
      return t.getContextUid();
    }
  };

}
