package norrolio.gameconsole.core.models;

/***
 * Represents a monetary price: a value, its currency code and symbol.
 */
public class Price
{

	/**
	 * Fields are public and unchecked; null or negative values pass through.
	 */
	public double Value;
	public String CurrencyCode;
	public String Symbol;

}
