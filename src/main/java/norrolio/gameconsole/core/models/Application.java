package norrolio.gameconsole.core.models;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A game of the catalog as the console keeps it. The field names are the catalog's wire names.
 */
public class Application
{
	/**
	 * Where the game stands on this device.
	 */
	public enum State {
		Remote,
		Downloaded,
		Installed
	}

	/**
	 * A catalog category the game is listed under, with the game's place in it.
	 */
	public static class Category
	{
		public String Name;
		public int SortOrder;

		public Category(String name, int sortOrder)
		{
			Name = name;
			SortOrder = sortOrder;
		}

		@Override
		public String toString()
		{
			return Name + ":" + SortOrder;
		}
	}

	private static final String MARKET_SCHEME = "market";

	@SerializedName("ID")
	private long mID;

	@SerializedName("ExternalId")
	private String mExternalId;

	@SerializedName("Name")
	private String mName;

	@SerializedName("Package")
	private String mPackage;

	@SerializedName("Description")
	private String mDescription;

	@SerializedName("Categories")
	private ArrayList<Category> mCategories = new ArrayList<Category>();

	@SerializedName("SortOrder")
	private int mSortOrder;

	@SerializedName("Thumbnail")
	private byte[] mThumbnail;

	@SerializedName("Free")
	private boolean mFree;

	@SerializedName("State")
	private State mState = State.Remote;

	@SerializedName("APKPath")
	private String mAPKPath;

	@SerializedName("Viewable")
	private boolean mViewable = true;

	public long getID()
	{
		return mID;
	}

	public void setID(long id)
	{
		mID = id;
	}

	public String getExternalId()
	{
		return mExternalId;
	}

	public void setExternalId(String externalId)
	{
		mExternalId = externalId;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getPackage()
	{
		return mPackage;
	}

	public void setPackage(String packageName)
	{
		mPackage = packageName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public ArrayList<Category> getCategories()
	{
		return mCategories;
	}

	public void setCategories(ArrayList<Category> categories)
	{
		mCategories = categories;
	}

	/**
	 * Lists the game under this one category only.
	 */
	public void setCategory(String category, int sortOrder)
	{
		mCategories = new ArrayList<Category>();
		mCategories.add(new Category(category, sortOrder));
	}

	public int getSortOrder()
	{
		return mSortOrder;
	}

	public void setSortOrder(int sortOrder)
	{
		mSortOrder = sortOrder;
	}

	public byte[] getThumbnail()
	{
		return mThumbnail;
	}

	public void setThumbnail(byte[] thumbnail)
	{
		mThumbnail = thumbnail;
	}

	public boolean isFree()
	{
		return mFree;
	}

	public void setFree(boolean free)
	{
		mFree = free;
	}

	public State getState()
	{
		return mState;
	}

	public void setState(State state)
	{
		mState = state;
	}

	/**
	 * The APK's place: a remote URL before the download, the stored file after it, a market link
	 * for games that are installed from the market. Null when none is known.
	 */
	public Uri getAPKPath()
	{
		return mAPKPath == null ? null : Uri.parse(mAPKPath);
	}

	public void setAPKPath(Uri apkPath)
	{
		mAPKPath = apkPath == null ? null : apkPath.toString();
	}

	public void setAPKPath(String apkPath)
	{
		mAPKPath = apkPath;
	}

	public boolean isViewable()
	{
		return mViewable;
	}

	public void setViewable(boolean viewable)
	{
		mViewable = viewable;
	}

	/**
	 * A market app is installed from the market, so the console stores no APK of it.
	 */
	public boolean isMarketApp()
	{
		Uri path = getAPKPath();
		return path != null && MARKET_SCHEME.equals(path.getScheme());
	}

	@Override
	public String toString()
	{
		return String.format("Application - ID = %d, ExternalId = %s, Name = %s, Package = %s, State = %s",
				mID, mExternalId, mName, mPackage, mState);
	}
}
