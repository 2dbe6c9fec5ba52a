/*
 * Empty abstract base class that declares no fields or methods for its subclasses.
 */
package app.clinical;

public abstract class BaseEntity2 {
}
