package norrolio.gameconsole.common;

/**
 * How far the download of a server asset is: progress in percent of size, and the text read.
 */
public class RemoteAssetProgressEventArgs {
	private final String mAssetName;
	private final String mData;
	private final int mProgress;
	private final int mSize;

	public RemoteAssetProgressEventArgs(String assetName, String data, int progress, int size) {
		mAssetName = assetName;
		mData = data;
		mProgress = progress;
		mSize = size;
	}

	public String getData() {
		return mData;
	}

	public int getProgress() {
		return mProgress;
	}
}
