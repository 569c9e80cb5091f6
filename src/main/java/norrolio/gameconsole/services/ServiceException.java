/*
 * Wraps a failed call to the console, keeping the underlying cause.
 */
package norrolio.gameconsole.services;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
