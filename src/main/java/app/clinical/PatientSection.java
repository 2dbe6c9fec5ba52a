package app.clinical;

/**
 * Interface for a section which shows data of a patient.
 */
public interface PatientSection extends ViewItem {
    /**
     * Binds this content to the given template and patient.
     */
    void bindPatient(Template template, Patient patient);
}
