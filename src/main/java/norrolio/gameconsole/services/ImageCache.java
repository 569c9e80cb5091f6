package norrolio.gameconsole.services;

import android.graphics.Bitmap;

import norrolio.gameconsole.common.ByteArrayImageDataProvider;

/**
 * Decodes images and keeps them for reuse.
 */
public interface ImageCache
{
	/**
	 * Decodes the image on the calling thread; null when it cannot be decoded.
	 */
	Bitmap decodeSync(ByteArrayImageDataProvider image);
}
