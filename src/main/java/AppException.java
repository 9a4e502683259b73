/**
 * An exception in the application.
 */
public class AppException extends Exception {
	/**
	 * Only a message is kept; no cause is chained to this exception.
	 */
	public AppException(String message) {
		super(message);
	}
}
