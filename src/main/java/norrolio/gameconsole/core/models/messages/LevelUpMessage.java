package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * The player reached level ToLevel; the mission MissionIdThatTriggeredLevelUp gave the points,
 * and coins earned from now on get NewBonusPercent more.
 */
public class LevelUpMessage extends MailslotMessage
{
	public int ToLevel;
	public long MissionIdThatTriggeredLevelUp;
	public int NewBonusPercent;
}
