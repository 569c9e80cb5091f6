/*
 * Turns badge unlocks into rewards. unlockBadge records the badge, looks for the not yet completed
 * mission with the same game and badge, and completeMission marks it in the database, then adds
 * points, republishes player progress, credits coins and posts mailslot messages. The bonus and
 * level-up checks use the level read before the points change. The public methods that read or
 * write preferences are synchronized on the instance, so unlocks, deposits and withdrawals do not
 * interleave their read-then-write of balances. The level is never stored; it is derived from the
 * points by scanning LEVELS.
 */
package norrolio.gameconsole.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;
import norrolio.gameconsole.services.contentprovider.PersistentDataContentProvider;

import roboguice.util.Ln;

/**
 * Keeps the player's awards: unlocked badges, experience points and coin accounts in the "awards"
 * preferences, completed missions in the missions table. Completing a mission earns its points and
 * its coins plus the current level's bonus, and leaves award messages in the mailslot for the award
 * dialog (mission completed, level up, and the rate-us request on reaching RATE_US_LEVEL). The
 * player's level and points are shared cloud values too (player_level, player_xp), which games read.
 */
public class AwardsManagerImpl implements IAwardsManager
{
	/**
	 * Badge keys are "badge.<externalId>.<badgeId>", coin balances are "coins.<account>", and the
	 * points sit under one key.
	 */
	private static final String PREFERENCES_AWARDS = "awards";
	private static final String PREF_BADGE = "badge.";
	private static final String PREF_COINS = "coins.";
	private static final String PREF_EXPERIENCE_POINTS = "experience_points";
	/**
	 * The account that mission rewards are credited to.
	 */
	private static final String COINS_ACCOUNT = "dalrodex_coins";
	/**
	 * Rank 1 gets 0%, rank 4 gets 15%, rank 6 gets 25%.
	 */
	private static final int BONUS_PERCENT_PER_RANK = 5;
	private static final int RATE_US_LEVEL = 3;

	/**
	 * Must stay ordered by rising minimum points, because getCurrentExperienceLevel keeps the last
	 * level whose minimum is met. Icons are null, so getExperienceLevelIcon returns null for each
	 * of these.
	 */
	private static final List<ExperienceLevel> LEVELS = Collections.unmodifiableList(Arrays.asList(
			new ExperienceLevel(1, "Rookie", 0, null),
			new ExperienceLevel(2, "Apprentice", 100, null),
			new ExperienceLevel(3, "Player", 250, null),
			new ExperienceLevel(4, "Expert", 500, null),
			new ExperienceLevel(5, "Master", 1000, null),
			new ExperienceLevel(6, "Legend", 2000, null)));

	private final SharedPreferences mPreferences;
	private final MailslotService mMailslot;
	private final IMissionRepository mMissionRepository;
	private final IConsoleStorageProvider mStorageProvider;
	private final ICloudVariableRepository mCloudRepository;

	@Inject
	public AwardsManagerImpl(Context context, MailslotService mailslot, IMissionRepository missionRepository,
			IConsoleStorageProvider storageProvider, ICloudVariableRepository cloudRepository)
	{
		mPreferences = context.getSharedPreferences(PREFERENCES_AWARDS, Context.MODE_PRIVATE);
		mMailslot = mailslot;
		mMissionRepository = missionRepository;
		mStorageProvider = storageProvider;
		mCloudRepository = cloudRepository;
		// Runs after every field is set, so the shared cloud values match the stored points from
		// the start.
		sharePlayerProgress();
	}

	/** Keeps the player's level and points in the shared cloud values that games read. */
	private void sharePlayerProgress()
	{
		Application shared = new Application();
		// Stored under the shared REMOTE_GAME_ID application rather than under any one game.
		shared.setID(PersistentDataContentProvider.REMOTE_GAME_ID);
		Map<String, Float> values = new HashMap<String, Float>();
		values.put(SocialService.getGameVarKey("player_level"), (float) getCurrentExperienceLevel().getRank());
		values.put(SocialService.getGameVarKey("player_xp"), (float) getExperiencePoints());
		mCloudRepository.bulkUpdate(shared, values);
	}

	private static String badgeKey(Application app, String badgeId)
	{
		// External id "g1" and badge "gold" give "badge.g1.gold"; a null external id becomes
		// "badge.null.gold" through string concatenation.
		return PREF_BADGE + app.getExternalId() + "." + badgeId;
	}

	@Override
	public synchronized boolean isBadgeUnlocked(Application app, String badgeId)
	{
		return mPreferences.getBoolean(badgeKey(app, badgeId), false);
	}

	@Override
	public synchronized void unlockBadge(Application app, String badgeId)
	{
		// A badge unlocked twice completes its mission and pays only once.
		if (isBadgeUnlocked(app, badgeId)) {
			return;
		}
		mPreferences.edit().putBoolean(badgeKey(app, badgeId), true).commit();
		Ln.d("Badge %s of %s unlocked", badgeId, app.getExternalId());

		Mission mission = findMission(app.getExternalId(), badgeId);
		// A mission that is already completed is not paid again, even for a newly unlocked badge.
		if (mission != null && !mission.isCompleted()) {
			completeMission(mission);
		}
	}

	private Mission findMission(String gameId, String badgeId)
	{
		try {
			for (Mission mission : mMissionRepository.getAll()) {
				// badgeId must not be null; a mission with a null game id never matches, and the
				// first match wins.
				if (badgeId.equals(mission.getBadgeId()) && gameId != null && gameId.equals(mission.getGameId())) {
					return mission;
				}
			}
		}
		catch (IOException e) {
			// A read failure counts as no mission: the badge stays unlocked and nothing is
			// awarded.
			Ln.e(e, "Cannot read the missions");
		}
		return null;
	}

	private void completeMission(Mission mission)
	{
		// The session is closed in finally on every path, including the early return on failure.
		IDatabaseSession session = mStorageProvider.getWritableSession();
		try {
			ContentValues values = new ContentValues();
			values.put("completed", 1);
			session.getDatabase().update(AppRepositoryHelper.TABLE_MISSIONS, values, "id = ?",
					new String[] { Long.toString(mission.getID()) });
		}
		catch (SQLException e) {
			Ln.e(e, "Cannot mark mission %d completed", mission.getID());
			// When the row cannot be updated, no points, coins or messages are given.
			return;
		}
		finally {
			session.close();
		}

		// Read before the points change, so the bonus is the old level's. Example: 240 points
		// (rank 2, 5%) and a mission worth 20 points and 30 coins give 260 points (rank 3), coins
		// ceil(30 * 105 / 100.0) = 32, a level-up to 3 with a 10% bonus, and the rate-us message.
		ExperienceLevel before = getCurrentExperienceLevel();
		int bonusPercent = getBonusPercent(before);
		mPreferences.edit().putInt(PREF_EXPERIENCE_POINTS, getExperiencePoints() + mission.getXp()).commit();
		// Republished right after the points change, so games read the new level.
		sharePlayerProgress();
		// Rounds up, so any bonus fraction earns a whole coin.
		int coins = (int) Math.ceil(mission.getCoins() * (100 + bonusPercent) / 100.0);
		addCoins(COINS_ACCOUNT, coins);

		MissionCompletedMessage completed = new MissionCompletedMessage();
		completed.MissionId = mission.getID();
		completed.BonusPercent = bonusPercent;
		completed.CurrentLevel = before.getRank();
		// A failed post is only logged; the points and coins already given stay.
		post(completed);

		ExperienceLevel after = getCurrentExperienceLevel();
		// Crossing several ranks in one mission posts a single LevelUpMessage with the final rank.
		if (after.getRank() > before.getRank()) {
			LevelUpMessage levelUp = new LevelUpMessage();
			levelUp.ToLevel = after.getRank();
			levelUp.MissionIdThatTriggeredLevelUp = mission.getID();
			levelUp.NewBonusPercent = getBonusPercent(after);
			post(levelUp);
			// Points only grow in this code, so this fires once, on the completion that first
			// reaches RATE_US_LEVEL or higher.
			if (before.getRank() < RATE_US_LEVEL && after.getRank() >= RATE_US_LEVEL) {
				ShowRateUsMessage rateUs = new ShowRateUsMessage();
				rateUs.Level = after.getRank();
				post(rateUs);
			}
		}
	}

	private static int getBonusPercent(ExperienceLevel level)
	{
		return (level.getRank() - 1) * BONUS_PERCENT_PER_RANK;
	}

	private void post(MailslotMessage message)
	{
		try {
			mMailslot.post(message);
		}
		catch (IOException e) {
			Ln.e(e, "Cannot post award message %s", message.getClass().getSimpleName());
		}
	}

	private void addCoins(String account, int amount)
	{
		// Not synchronized itself; its callers are depositAmount, withdrawAmount and
		// completeMission (reached from unlockBadge), which hold the lock. A negative amount
		// subtracts.
		mPreferences.edit().putInt(PREF_COINS + account, getCoinBalance(account) + amount).commit();
	}

	@Override
	public synchronized void depositAmount(String account, int amount) throws WithdrawException
	{
		// A zero deposit is allowed and rewrites the same balance.
		if (amount < 0) {
			throw new WithdrawException("Cannot deposit a negative amount: " + amount);
		}
		addCoins(account, amount);
	}

	@Override
	public synchronized void withdrawAmount(String account, int amount) throws WithdrawException
	{
		int balance = getCoinBalance(account);
		// Zero is allowed; with 10 coins, withdrawing 11 throws "Cannot withdraw 11 coins of 10".
		if (amount < 0 || amount > balance) {
			throw new WithdrawException(String.format("Cannot withdraw %d coins of %d", amount, balance));
		}
		addCoins(account, -amount);
	}

	@Override
	public synchronized int getCoinBalance(String account)
	{
		// An unknown account has a balance of 0.
		return mPreferences.getInt(PREF_COINS + account, 0);
	}

	@Override
	public synchronized ExperienceLevel getCurrentExperienceLevel()
	{
		int xp = getExperiencePoints();
		ExperienceLevel current = LEVELS.get(0);
		// With 600 points the minimums 0, 100, 250 and 500 are met, so Expert (rank 4) is the
		// result.
		for (ExperienceLevel level : LEVELS) {
			if (xp >= level.getMinXp()) {
				current = level;
			}
		}
		return current;
	}

	@Override
	public synchronized int getExperiencePoints()
	{
		return mPreferences.getInt(PREF_EXPERIENCE_POINTS, 0);
	}

	/**
	 * Takes every waiting award message out of the mailslot, ending with its MailslotIsEmptyMessage.
	 */
	@Override
	public Queue<MailslotMessage> getPolledAwards()
	{
		Queue<MailslotMessage> awards = new LinkedList<MailslotMessage>();
		MailslotMessage message;
		// Do-while, so the closing MailslotIsEmptyMessage is included and the queue is never
		// empty. It keeps polling until the mailslot returns that message.
		do {
			message = mMailslot.poll();
			awards.add(message);
		} while (!(message instanceof MailslotIsEmptyMessage));
		return awards;
	}

	@Override
	public List<ExperienceLevel> getAllLevels()
	{
		// Unmodifiable, so callers cannot change the levels.
		return LEVELS;
	}

	@Override
	public byte[] getExperienceLevelIcon(ExperienceLevel level)
	{
		return level.getIcon();
	}

	@Override
	public Mission getMission(long missionId)
	{
		try {
			// A read failure returns null, as does a missing mission if the repository returns
			// null, so callers must handle null.
			return mMissionRepository.get(missionId);
		}
		catch (IOException e) {
			Ln.e(e, "Cannot read mission %d", missionId);
			return null;
		}
	}

	@Override
	public byte[] getMissionIcon(Mission mission)
	{
		return mission.getIcon();
	}
}
