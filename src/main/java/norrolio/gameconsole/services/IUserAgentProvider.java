package norrolio.gameconsole.services;

/**
 * The User-Agent the console's HTTP requests send.
 */
public interface IUserAgentProvider
{
	String getUserAgent();
}
