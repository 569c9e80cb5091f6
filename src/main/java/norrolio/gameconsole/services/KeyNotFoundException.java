package norrolio.gameconsole.services;

/** A cloud variable that the service does not hold. */
public class KeyNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyNotFoundException(String message) {
		super(message);
	}
}
