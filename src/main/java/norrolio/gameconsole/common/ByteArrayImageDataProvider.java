package norrolio.gameconsole.common;

/**
 * An encoded image (PNG, JPEG...) held in memory, for ImageCache to decode.
 */
public class ByteArrayImageDataProvider {
	private final byte[] mData;

	public ByteArrayImageDataProvider(byte[] data) {
		mData = data;
	}

	public byte[] getData() {
		return mData;
	}
}
