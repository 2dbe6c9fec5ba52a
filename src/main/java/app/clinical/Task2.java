/*
 * Declares one action run through execute, taking no arguments and returning nothing.
 */
package app.clinical;

public interface Task2 {
    void execute();
}
