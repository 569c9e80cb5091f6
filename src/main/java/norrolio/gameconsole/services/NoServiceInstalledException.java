/*
 * Thrown when the Game Console package is not on the device.
 */
package norrolio.gameconsole.services;

public class NoServiceInstalledException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoServiceInstalledException(String message) {
		super(message);
	}
}
