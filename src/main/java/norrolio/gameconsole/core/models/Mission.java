/*
 * Holds one mission as read from JSON: its id, its game (by the game's external id), the badge
 * that completes it, the experience points and coins it awards, the title, subtitle and
 * description of its award dialog, its icon and whether it is completed. The constructor sets
 * every field once, and the class has only getters.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A mission of a game: unlocking its badge in the game completes it and earns its experience
 * points and coins. GameId is the game's external id.
 */
public class Mission
{
	@SerializedName("ID")
	private long mID;

	/**
	 * This holds the game's external id, not the game's numeric ID, and the game page pairs
	 * missions with games by comparing the two.
	 */
	@SerializedName("GameId")
	private String mGameId;

	@SerializedName("BadgeId")
	private String mBadgeId;

	@SerializedName("Xp")
	private int mXp;

	@SerializedName("Coins")
	private int mCoins;

	@SerializedName("AwardDialogTitle")
	private String mAwardDialogTitle;

	@SerializedName("AwardDialogSubtitle")
	private String mAwardDialogSubtitle;

	@SerializedName("AwardDialogDescription")
	private String mAwardDialogDescription;

	@SerializedName("Icon")
	private byte[] mIcon;

	/**
	 * This flag is the only completion state the object holds, and it cannot change after
	 * construction.
	 */
	@SerializedName("Completed")
	private boolean mCompleted;

	public Mission(long id, String gameId, String badgeId, int xp, int coins, String awardDialogTitle,
			String awardDialogSubtitle, String awardDialogDescription, byte[] icon, boolean completed)
	{
		mID = id;
		mGameId = gameId;
		mBadgeId = badgeId;
		mXp = xp;
		mCoins = coins;
		mAwardDialogTitle = awardDialogTitle;
		mAwardDialogSubtitle = awardDialogSubtitle;
		mAwardDialogDescription = awardDialogDescription;
		mIcon = icon;
		mCompleted = completed;
	}

	public long getID()
	{
		return mID;
	}

	public String getGameId()
	{
		return mGameId;
	}

	public String getBadgeId()
	{
		return mBadgeId;
	}

	public int getXp()
	{
		return mXp;
	}

	public int getCoins()
	{
		return mCoins;
	}

	public String getAwardDialogTitle()
	{
		return mAwardDialogTitle;
	}

	public String getAwardDialogSubtitle()
	{
		return mAwardDialogSubtitle;
	}

	public String getAwardDialogDescription()
	{
		return mAwardDialogDescription;
	}

	public byte[] getIcon()
	{
		return mIcon;
	}

	public boolean isCompleted()
	{
		return mCompleted;
	}

	@Override
	public String toString()
	{
		// Only the identifiers go into the string; rewards, texts and icon are left out.
		return String.format("Mission - ID = %d, GameId = %s, BadgeId = %s", mID, mGameId, mBadgeId);
	}
}
