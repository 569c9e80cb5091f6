package norrolio.gameconsole.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A float answer of the console's service to a game, with its status: 1 when the value was
 * found, 0 when not.
 */
public class ParcelableFloatResult implements Parcelable
{
	private final float mValue;
	private final int mStatus;

	public ParcelableFloatResult(float value, int status)
	{
		mValue = value;
		mStatus = status;
	}

	public float getValue()
	{
		return mValue;
	}

	public int getStatus()
	{
		return mStatus;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(mValue);
		dest.writeInt(mStatus);
	}

	public static final Parcelable.Creator<ParcelableFloatResult> CREATOR = new Parcelable.Creator<ParcelableFloatResult>() {
		@Override
		public ParcelableFloatResult createFromParcel(Parcel in)
		{
			return new ParcelableFloatResult(in.readFloat(), in.readInt());
		}

		@Override
		public ParcelableFloatResult[] newArray(int size)
		{
			return new ParcelableFloatResult[size];
		}
	};
}
