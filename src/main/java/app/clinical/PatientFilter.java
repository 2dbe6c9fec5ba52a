/*
 * Link entry whose subclasses decide, patient by patient, whether each one matches.
 */
package app.clinical;

public abstract class PatientFilter extends LinkEntry {

    public abstract boolean matches(Patient patient);
}
