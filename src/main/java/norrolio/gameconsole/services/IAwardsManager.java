package norrolio.gameconsole.services;

import java.util.List;
import java.util.Queue;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

/**
 * The player's awards: the games' badges and missions, experience points and levels, and coin
 * accounts.
 */
public interface IAwardsManager
{
	boolean isBadgeUnlocked(Application app, String badgeId);

	/**
	 * Unlocks the game's badge; the mission it completes awards its points and coins.
	 */
	void unlockBadge(Application app, String badgeId);

	void depositAmount(String account, int amount) throws WithdrawException;

	/**
	 * @throws WithdrawException when the account holds less than amount
	 */
	void withdrawAmount(String account, int amount) throws WithdrawException;

	int getCoinBalance(String account);

	ExperienceLevel getCurrentExperienceLevel();

	int getExperiencePoints();

	/**
	 * Takes the award messages waiting to be shown.
	 */
	Queue<MailslotMessage> getPolledAwards();

	List<ExperienceLevel> getAllLevels();

	byte[] getExperienceLevelIcon(ExperienceLevel level);

	Mission getMission(long missionId);

	byte[] getMissionIcon(Mission mission);
}
