package norrolio.gameconsole.services.impl;

import norrolio.gameconsole.services.IWelcomeNotificationManager;

/**
 * The welcome notifications' manager; nothing asks it for anything yet.
 */
public class WelcomeNotificationManager implements IWelcomeNotificationManager
{
}
