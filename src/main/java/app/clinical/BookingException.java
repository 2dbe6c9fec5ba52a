/*
 * Checked exception that carries a message about a booking failure.
 */
package app.clinical;

public class BookingException extends Exception {
    public BookingException(String message) {
        super(message);
    }
}
