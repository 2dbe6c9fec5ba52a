package app.clinical;

import java.util.ArrayList;

/** Downloads tasks and notifies the user about updated ones.
 *
 */
public final class TaskUpdateDownloader extends BatchProcessor<ClinicalTask> {


    /**
     * Empty unless the Airmid environment supplies the default ids. getDataSource() sends this
     * list as it stands.
     */
    private SmartList<String> taskIds = new SmartList<>();


    public TaskUpdateDownloader() {
        if (AppState.isAirmidEnvironment()) {
            taskIds = ReplyCodes.defaultIds();
        }
    }


    /**
     * @param enabled Whether the downloader is to be enabled.
     */
    public TaskUpdateDownloader(boolean enabled) {
        // This constructor also sets the enabled flag; the id setup is the same as in the
        // no-argument constructor.
        setEnabled(enabled);

        if (AppState.isAirmidEnvironment()) {
            taskIds = ReplyCodes.defaultIds();
        }
    }


    /**
     * Appends one HTML line per task. Example: <br>The task "Check obs" for <patient> was updated
     * by <staff> at <time>.
     */
    private void appendUpdateDetails(ClinicalTask task, StringBuffer sb) {
        String taskContentText = task.getDescription();
        TaskUpdate update = task.getCurrentUpdate();
        DateTime dateTimeCreated = update.getRecorded();
        String nameOfStaffMemberWhoUpdated = update.getCreatedByName(task);
        String patientName = task.getPatientName();

        // The notification message is HTML, so the text fields are encoded before insertion. The
        // date is appended as is.
        taskContentText = HtmlEntities.encodeHtml(taskContentText);
        nameOfStaffMemberWhoUpdated = HtmlEntities.encodeHtml(nameOfStaffMemberWhoUpdated);
        patientName = HtmlEntities.encodeHtml(patientName);

        sb.append("<br>The task \"");
        sb.append(taskContentText);
        sb.append("\"");
        // The " for <patient>" clause is left out when the encoded patient name is empty.
        if (!patientName.equals("")) {
            sb.append(" for ");
            sb.append(patientName);
        }
        sb.append(" was updated by ");
        sb.append(nameOfStaffMemberWhoUpdated);
        sb.append(" at ");
        sb.append(dateTimeCreated);
    }


    /** Add the locally stored copy of the task to the list
     *
     * @param list                          List of ClinicalTasks
     * @param task                          ClinicalTask to check
     */
    private void addStoredTask(SmartList<ClinicalTask> list, ClinicalTask task) {
        String uid = task.getUniqueId();
        // Looks the task up in table 5, the same table as getTableId(). The stored copy is what
        // gets added, not the received one.
        ClinicalTask master = (ClinicalTask)DatabaseService.getInstance().findByUniqueId(5, uid);

        // Missing tasks and tasks without a current update are logged and skipped.
        if (master == null) {
            Logger.log("Task missing from local storage for uniqueId " + uid);
            Logger.log("Task XML: " + task.getXml());
        } else if (master.getCurrentUpdate() == null) {
            Logger.logWarning("Not got TaskUpdates for Task [" + uid + "]");
        } else {
            list.add(master);
        }
    }


    /** Keep only the ClinicalTasks that have an update, are assigned to me and whose update was not created by staff
     *
     * @param list                      List of ClinicalTasks to filter
     * @return                              SmartList of ClinicalTasks with updates / filtered
     */
    private SmartList<ClinicalTask> filterTasksWithUpdates(SmartList<ClinicalTask> list) {
        SmartList<ClinicalTask> output = new SmartList<>();

        for (int i = 0; i < list.size(); i++) {
            ClinicalTask task = list.get(i);
            TaskUpdate update = task.getCurrentUpdate();

            if (update == null) {
                Logger.logWarning("Null last update for task " + task.getUniqueId());
                continue;
            }

            if (!task.isAssignedToMe()) {
                continue;
            }

            if (!update.isCreatedByStaff()) {
                output.add(task);
            }
        }

        return output;
    }


    /** Create a Notification and save it
     *
     * @param tasks                         List of ClinicalTask with updates
     */
    private void notifyTasksUpdated(SmartList<ClinicalTask> tasks) {
        // One notification covers the whole batch, however many tasks it lists.
        Notification2 notification = Notification2.createNew();
        notification.setType(1);

        StringBuffer sb = new StringBuffer();
        sb.append("<b>Tasks have been updated</b><br/>");

        for (int i = 0; i < tasks.size(); i++) {
            ClinicalTask task = tasks.get(i);
            appendUpdateDetails(task, sb);
        }

        notification.setMessage(sb.toString());
        DatabaseService.getInstance().saveStorable(notification);
    }



    @Override
    public void onBeforeSave(SmartList<ClinicalTask> list) {
        ClinicalTask.notifyTaskIds(DatabaseService.getInstance().reloadEntities(list));
    }


    @Override
    public void onAfterSave(SmartList<ClinicalTask> list) {
        ArrayList<ClinicalTask> entities = DatabaseService.getInstance().reloadEntities(list);

        // Only in the patient app: the first task with type id 334 triggers a single refresh
        // request, and the scan then stops.
        if (AppState.isPatientApp()) {
            for (int i = 0; i < entities.size(); i++) {
                ClinicalTask task = entities.get(i);

                if (task.getTaskTypeId() == 334L) {
                    RecordMessages.requestRefresh();
                    break;
                }
            }
        }
    }
    

    /**
     * When enabled, removes every task from the list that is already stored with the same DtModified
     * under the same unique id.
     *
     */
    @Override
    protected void removeDeleted(SmartList<ClinicalTask> list) {
        // A disabled downloader keeps every received task.
        if (!isEnabled()) {
            return;
        }

        // Iterates backwards so that removing by index does not skip the next element.
        for (int i = list.size() - 1; i >= 0; i--) {
            ClinicalTask task = list.get(i);
            String id = task.getUniqueId();
            int tableId = task.getRevision();

            ClinicalTask storable = (ClinicalTask)DatabaseService.getInstance().findByUniqueId(tableId, id);
            if (storable != null) {
                // An unchanged modified stamp means the stored copy is current, so the task is
                // dropped. The received task's stamp must be non-null.
                if (task.getDtModified().equals(storable.getDtModified())) {
                    list.remove(i);
                }
            }
        }
    }


    /** Notify the user about the stored tasks that have relevant updates.
     *
     * @param tasks                         SmartList of entities received
     */
    @Override
    public void sendNotifications(SmartList<ClinicalTask> tasks) {
        if (SmartList.isEmpty(tasks)) {
            return;
        }

        SmartList<ClinicalTask> stored = new SmartList<>();

        for (int i = 0; i < tasks.size(); i++) {
            ClinicalTask task = tasks.get(i);
            addStoredTask(stored, task);
        }

        // The stored-copy lookup runs before the patient-app check, so missing tasks are logged
        // even when no notification follows.
        if (SmartList.isEmpty(stored))
            return;

        // No notification is created in the patient app.
        if (AppState.isPatientApp())
            return;

        SmartList<ClinicalTask> withUpdates = filterTasksWithUpdates(stored);
        if (SmartList.isEmpty(withUpdates))
            return;

        notifyTasksUpdated(withUpdates);
    }


    @Override
    public int getBatchSize() {
        return ClientProperties.getInt(FeatureFlag.CLINICAL_INTERFACE_DOWNLOAD_TASKS_BATCH_SIZE);
    }


    @Override
    public EntityRequest getDataSource() {
        EntityRequest result = new TaskTypesMessage(taskIds);

        return result;
    }


    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Downloading tasks");
    }


    @Override
    public boolean requiresNetwork() {
        return AppState.isOnlineOrBrigid();
    }


    @Override
    public boolean runsInBackground() {
        return true;
    }


    @Override
    public int getJobId() {
        return 203;
    }


    @Override
    public int getTableId() {
        return 5;
    }


}
