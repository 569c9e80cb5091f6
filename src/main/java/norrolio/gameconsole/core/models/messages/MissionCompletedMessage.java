package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * The mission MissionId was completed at player level CurrentLevel, whose coin bonus is
 * BonusPercent.
 */
public class MissionCompletedMessage extends MailslotMessage
{
	public long MissionId;
	public int BonusPercent;
	public int CurrentLevel;
}
