package app.clinical;

/**
 * Base of the jobs on the JobQueue. A job supplies its work, its type and its description; the
 * queue gives it the unique id of its queue item and runs it through runAndRecordResult.
 * <p>
 * The jobs name the same hook in several ways (run, execute, doWork...; getJobType, getTaskId,
 * getTypeId...). Each name passes on to the next one, so the queue reaches whichever name a job
 * overrides. The conditions for running are all checked together.
 */
public abstract class BaseJob implements Job {

    /** The unique id of the queue item holding this job; empty until the job is queued. */
    private String queueItemUid = "";

    private int resultCode = 0;

    @Override
    public int runAndRecordResult() {
        resultCode = run();
        return resultCode;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    // --------------------------------------
    // The work. Returns 0 when done, 1 to retry and 2 to retry after the other jobs.
    // --------------------------------------

    protected int run() {
        return execute();
    }

    protected int execute() {
        return doWork();
    }

    protected int doWork() {
        return runJob();
    }

    protected int runJob() {
        return runTask();
    }

    protected int runTask() {
        return performDownload();
    }

    protected int performDownload() {
        return cacheTemplates();
    }

    protected int cacheTemplates() {
        return cacheIcon();
    }

    protected int cacheIcon() {
        return save();
    }

    protected int save() {
        return getStatus();
    }

    /** A job with nothing to do is done. */
    protected int getStatus() {
        return 0;
    }

    // --------------------------------------
    // The job type, which selects the registered job when a queue item is reloaded.
    // --------------------------------------

    @Override
    public int getJobType() {
        return getTaskId();
    }

    public int getTaskId() {
        return getTypeId();
    }

    @Override
    public int getTypeId() {
        return getJobId();
    }

    public int getJobId() {
        return getTypeCode();
    }

    public int getTypeCode() {
        return getTaskCode();
    }

    public int getTaskCode() {
        return getMessageType();
    }

    public int getMessageType() {
        return getTemplateCode();
    }

    public int getTemplateCode() {
        return getProgressType();
    }

    public int getProgressType() {
        return getOrder();
    }

    public int getOrder() {
        return getTableId2();
    }

    public int getTableId2() {
        return getPriority();
    }

    /** Some jobs give their type here; the others keep their priority here. */
    public int getPriority() {
        return -1;
    }

    // --------------------------------------
    // Description, for the log and for progress.
    // --------------------------------------

    @Override
    public String getDescription() {
        return getProgressMessage();
    }

    public String getProgressMessage() {
        return getTitle();
    }

    public String getTitle() {
        return getProgressText();
    }

    public String getProgressText() {
        return getStatusMessage();
    }

    public String getStatusMessage() {
        return getStatusText();
    }

    public String getStatusText() {
        return getMessage();
    }

    public String getMessage() {
        return getClass().getName();
    }

    // --------------------------------------
    // When to run. Every condition a job sets must hold.
    // --------------------------------------

    @Override
    public boolean shouldRun() {
        return isEnabled() && isAvailable() && isAllowed() && isReady() && canRun() && isRunnable() && isPermitted()
                && isCacheable() && isRefreshable() && requiresNetwork() && requiresConnectivity() && requiresOnline()
                && isApprovalRequired();
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isAllowed() {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    public boolean canRun() {
        return true;
    }

    public boolean isRunnable() {
        return true;
    }

    public boolean isPermitted() {
        return true;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isRefreshable() {
        return true;
    }

    public boolean requiresNetwork() {
        return true;
    }

    public boolean requiresConnectivity() {
        return true;
    }

    public boolean requiresOnline() {
        return true;
    }

    public boolean isApprovalRequired() {
        return true;
    }

    // --------------------------------------
    // Queue order: priority jobs, then login jobs, then interactive jobs (login waits for them),
    // then the rest.
    // --------------------------------------

    @Override
    public boolean isPriority() {
        return false;
    }

    @Override
    public boolean isLoginRequired() {
        return isBlocking();
    }

    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    // --------------------------------------
    // Progress hints.
    // --------------------------------------

    public boolean isSilent() {
        return false;
    }

    public boolean isBackground() {
        return false;
    }

    public boolean runsInBackground() {
        return isBackground();
    }

    public boolean isIndeterminate() {
        return false;
    }

    public boolean isCancelable() {
        return isCancellable();
    }

    public boolean isCancellable() {
        return false;
    }

    public boolean isRepeatable() {
        return false;
    }

    public boolean isSingleton() {
        return false;
    }

    public boolean isRetryable() {
        return false;
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    // --------------------------------------
    // Persistence: a persistent job is saved with its queue item and reloaded after a restart.
    // --------------------------------------

    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isNotPersisted() {
        return !isPersistent();
    }

    @Override
    public boolean isTransient() {
        return isNotPersisted();
    }

    @Override
    public void writeParameters(XmlTag tag) {
        writeFields(tag);
    }

    public void writeFields(XmlTag tag) {
        writeSettings(tag);
    }

    public void writeSettings(XmlTag tag) {
        saveState(tag);
    }

    public void saveState(XmlTag tag) {
        saveFields(tag);
    }

    public void saveFields(XmlTag tag) {
        writeState(tag);
    }

    public void writeState(XmlTag tag) {
        saveToXml(tag);
    }

    public void saveToXml(XmlTag tag) {
    }

    @Override
    public void readFields(XmlTag tag) {
        readSettings(tag);
    }

    public void readSettings(XmlTag tag) {
        restoreState(tag);
    }

    public void restoreState(XmlTag tag) {
        loadFields(tag);
    }

    public void loadFields(XmlTag tag) {
        readState(tag);
    }

    public void readState(XmlTag tag) {
        loadFromXml(tag);
    }

    public void loadFromXml(XmlTag tag) {
    }

    // --------------------------------------
    // Ids. Messages sent by a job carry the queue item id, which JobQueue uses to give them an
    // API message id.
    // --------------------------------------

    @Override
    public void setUniqueId(String uniqueId) {
        this.queueItemUid = uniqueId;
    }

    @Override
    public String getUniqueId() {
        return queueItemUid;
    }

    @Override
    public String getQueueItemUid() {
        return queueItemUid;
    }

    @Override
    public String getUid() {
        return queueItemUid;
    }

    @Override
    public String getName() {
        return queueItemUid;
    }

    public String getJobUniqueId() {
        return queueItemUid;
    }

    /** A copy of a job that implements Cloneable, for JobQueueItem.createRunnable. */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
