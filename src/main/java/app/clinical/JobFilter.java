package app.clinical;

/**
 * Selects jobs on the JobQueue.
 */
public interface JobFilter extends RecordFilter2 {
}
