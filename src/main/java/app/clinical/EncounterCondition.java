package app.clinical;

/**
 * A condition evaluated against a patient.
 */
public abstract class EncounterCondition {

	/**
	 * Each subclass receives the invert flag and applies it itself.
	 */
	public abstract boolean evaluate(boolean invert, Patient patient);
}
