package app.clinical;

/**
 * The storage service under the name most callers use; RecordService holds its body.
 */
public abstract class DatabaseService extends RecordService
{
}
