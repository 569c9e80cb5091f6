package platforms.Android.tools;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.GLGraphicsEx;

/**
 * Queries and checks on the current GL context.
 */
public class Utils {

	private static final String TAG = "GLUtils";

	/**
	 * Android's software renderer (PixelFlinger) names itself in GL_RENDERER.
	 */
	public static boolean isSoftwareRenderer() {
		String renderer = GLGraphicsEx.GL.glGetString(GL10.GL_RENDERER);
		return renderer != null && renderer.toLowerCase().contains("pixelflinger");
	}

	/**
	 * Logs every pending GL error under the given place name.
	 */
	public static void GLCheck11(String where) {
		int error;
		while ((error = GLGraphicsEx.GL11.glGetError()) != GL10.GL_NO_ERROR) {
			Log.e(TAG, where + ": GL error 0x" + Integer.toHexString(error));
		}
	}
}
