package app.clinical;

/** Implemented by containers that provide an aggregated list of
* medications.
*/
public interface MedicationListSource {
	/**
	 * Returns the aggregated medications as time ranges.
	 */
	public SmartList<TimeRange> getMedications();
}
