package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * Ask the player to rate the console, on reaching level Level.
 */
public class ShowRateUsMessage extends MailslotMessage
{
	public int Level;
}
