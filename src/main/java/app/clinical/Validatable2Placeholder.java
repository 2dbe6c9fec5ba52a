/*
 * Empty final subclass of RethrowOnlyException with no members of its own.
 */
package app.clinical;

public final class Validatable2Placeholder extends RethrowOnlyException {
}
