package app.clinical;

/**
 * A unit of work on the JobQueue. The queue keeps it as a JobQueueItem row whose parameters are
 * written by writeParameters and read back by readFields, and the processor runs it through runAndRecordResult.
 */
public interface Job {

    /**
     * Runs the job: 0 finishes it, 1 retries it where it stands and 2 moves it behind the others.
     */
    int runAndRecordResult();

    /** The result of the last run, 0 before the job has run. */
    int getResultCode();

    int getJobType();

    int getTypeId();

    /** The job's own id, which the queue matches jobs on. */
    String getUniqueId();

    /** Gives the job the unique id of the queue item that holds it. */
    void setUniqueId(String uniqueId);

    String getQueueItemUid();

    String getUid();

    String getName();

    String getDescription();

    boolean shouldRun();

    boolean isLoginRequired();

    boolean isInteractive();

    boolean isPriority();

    boolean isNotPersisted();

    boolean isTransient();

    void readFields(XmlTag tag);

    void writeParameters(XmlTag tag);
}
