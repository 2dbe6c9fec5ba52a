package app.clinical;

/**
 * A patient's record as reports and scoring groups query it.
 */
public interface RecordQuery extends ClinicalRecord
{
}
