/*
 * Declares one method that returns a text description of the implementer.
 */
package app.clinical;

public interface Describable2 {
    String describe();
}
