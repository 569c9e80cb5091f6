/*
 * Holds one player level: its rank, its name, the experience points at which it begins, and its
 * icon bytes. The serialized names map the JSON fields to the private fields, and the object has
 * no setters.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A player level: its rank (1, 2, ...), its name and the experience points it starts at.
 */
public class ExperienceLevel
{
	@SerializedName("Rank")
	private int mRank;

	@SerializedName("Name")
	private String mName;

	@SerializedName("MinXp")
	private int mMinXp;

	@SerializedName("Icon")
	private byte[] mIcon;

	public ExperienceLevel(int rank, String name, int minXp, byte[] icon)
	{
		mRank = rank;
		mName = name;
		mMinXp = minXp;
		mIcon = icon;
	}

	public int getRank()
	{
		return mRank;
	}

	public String getName()
	{
		return mName;
	}

	public int getMinXp()
	{
		return mMinXp;
	}

	public byte[] getIcon()
	{
		return mIcon;
	}

	@Override
	public String toString()
	{
		// Only the rank and name go into the string; the minimum experience points and the icon
		// are left out.
		return String.format("ExperienceLevel - Rank = %d, Name = %s", mRank, mName);
	}
}
