/*
 * Declares a single-method function that maps a T to an R.
 */
package app.clinical;

public interface Transformer2<T, R> {
   R apply(T function);
}
