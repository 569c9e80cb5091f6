package norrolio.gameconsole.services;

/**
 * A coin deposit or withdrawal that could not be made, e.g. more coins than the balance holds.
 */
public class WithdrawException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WithdrawException(String message)
	{
		super(message);
	}
}
