/*
 * Checked exception built from either a message or a wrapped cause.
 */
package app.clinical;

public class OperationException extends Exception {

	public OperationException(String message) {
		super(message);
	}
	
	public OperationException(Throwable t) {
		super(t);
	}	
	
}
