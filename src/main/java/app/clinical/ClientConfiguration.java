package app.clinical;

/**
 * The software update that a version reply starts, kept on the reply while it downloads.
 */
public interface ClientConfiguration extends Runnable, Validatable2 {
}
