/*
 * Decodes image bytes into Bitmaps and caches up to MAX_IMAGES of them, keyed by the bytes'
 * content hash, so equal arrays from different providers share one decode.
 */
package norrolio.gameconsole.services.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.util.Arrays;

import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.services.ImageCache;

/**
 * Keeps the last decoded images, by their bytes' content.
 */
public class ImageCacheImpl implements ImageCache
{
	/**
	 * LruCache's default size counts entries, so the limit is 32 bitmaps whatever their size.
	 */
	private static final int MAX_IMAGES = 32;

	private final LruCache<Integer, Bitmap> mCache = new LruCache<Integer, Bitmap>(MAX_IMAGES);

	@Override
	public Bitmap decodeSync(ByteArrayImageDataProvider image)
	{
		byte[] data = image.getData();
		if (data == null) {
			return null;
		}
		Integer key = Arrays.hashCode(data);
		Bitmap bitmap = mCache.get(key);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// A failed decode is not cached, so it is tried again on every call.
			if (bitmap != null) {
				mCache.put(key, bitmap);
			}
		}
		return bitmap;
	}
}
