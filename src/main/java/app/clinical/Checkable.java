/*
 * Marks objects that report a checked state through one boolean query.
 */
package app.clinical;

public interface Checkable {
    public boolean isChecked();
}
