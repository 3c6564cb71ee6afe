/*
 * Checked exception that carries only a message string.
 */
package proj.exception;

public class NotEnoughSpaceException extends Exception {
	public NotEnoughSpaceException(String message) {
		super(message);
	}
}
