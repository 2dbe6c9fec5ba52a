/*
 * Callback told when a dialog closes, given its id and an action code.
 */
package app.clinical;

public interface DialogDismissListener {
    boolean dialogDismissed(String id, int action);
}
