package platforms.Android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import platforms.Android.GLGraphicsEx;
import platforms.Android.LorlaTro_2;
import platforms.base.ResourceManager;

/**
 * An image asset as a GL texture. The pixels are read from the asset when the texture is first
 * bound under a GL context, and again after invalidate (context loss). Width and Height are the
 * image's size in pixels; texture coordinates are given in 1/512 of the texture.
 */
public class Texture {

	public int Width;
	public int Height;

	private final String mPath;
	// 0 while the pixels are not in the current GL context
	private int mTextureId = 0;

	private Texture(String path, int width, int height) {
		mPath = path;
		Width = width;
		Height = height;
	}

	/**
	 * Reads only the image's size; a leading "/" of the asset path is dropped.
	 */
	public static Texture loadTexture(String path) throws IOException {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = LorlaTro_2.openInputStream(path);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not an image: " + path);
		}
		return new Texture(path, options.outWidth, options.outHeight);
	}

	public int getWidth() {
		return Width;
	}

	public int getHeight() {
		return Height;
	}

	/**
	 * Decodes a fresh bitmap of the image; the caller recycles it.
	 */
	public Bitmap getBitmap() throws IOException {
		InputStream in = LorlaTro_2.openInputStream(mPath);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("Cannot decode " + mPath);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}

	/**
	 * Makes this the current 2D texture, uploading its pixels first when the context does not hold
	 * them. Without a GL context there is nothing to bind to; the upload waits for the next bind.
	 */
	public void bind() {
		GL10 gl = GLGraphicsEx.GL;
		if (gl == null) {
			return;
		}
		if (mTextureId == 0) {
			upload(gl);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		}
	}

	private void upload(GL10 gl) {
		Bitmap bitmap;
		try {
			bitmap = getBitmap();
		} catch (IOException e) {
			throw new RuntimeException("Can't load texture " + mPath, e);
		}
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		mTextureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// glDrawTexfOES (GLGraphicsEx.drawImage) draws the crop rectangle: the whole image.
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
				new int[] { 0, Height, Width, -Height }, 0);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}

	/**
	 * Deletes the GL texture and stops the texture being invalidated with the others.
	 */
	public void dispose() {
		if (mTextureId != 0 && GLGraphicsEx.GL != null) {
			GLGraphicsEx.GL.glDeleteTextures(1, new int[] { mTextureId }, 0);
		}
		mTextureId = 0;
		ResourceManager.unregisterTexture(this);
	}

	/**
	 * The GL context was lost with the texture in it; the next bind uploads the pixels again.
	 */
	public void invalidate() {
		mTextureId = 0;
	}
}
