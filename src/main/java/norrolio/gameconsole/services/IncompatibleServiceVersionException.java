/*
 * Thrown when the installed console is older than the version games need.
 */
package norrolio.gameconsole.services;

public class IncompatibleServiceVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncompatibleServiceVersionException(String message) {
		super(message);
	}
}
