package norrolio.gameconsole.services;

/**
 * The notifications a new user is welcomed with.
 */
public interface IWelcomeNotificationManager
{
}
