/*
 * Batches textured quads in the native glutils library so they are drawn with one call per
 * texture. draw queues a quad natively and counts it. flush binds the texture of the queued quads,
 * unbinds any VBO, resets the current GL matrix and then has native code draw the batch.
 */
package platforms.Android.tools;

import platforms.Android.GLGraphicsEx;

public class BatchPainter{
	static{
		System.loadLibrary("glutils");
	}
	
	//effects
	public static final int SFX_NONE = 0x0;
	/**
	 * Effect flags are separate bits, so they can be combined with OR before being passed to
	 * jniDraw.
	 */
	public static final int SFX_FLIP_VERTICAL = 0x1;
	public static final int SFX_FLIP_HORIZONTAL = 0x1 << 1;
	public static final int SFX_ROTATE_90 = 0x1 << 2;
	
	private native void jniInvalidate();
	private native void jniDraw(float x, float y, float z, float width, float height, short u, short v, short uend, short vend, float rotation, int effects);
	private native void jniFlushGeometry();
	private native void jniClear();
	private static native int jniGetMaxQuads();
	private native int jniGetQuadsToDraw();
	
	public static final int MAX_QUADS = jniGetMaxQuads();
	private int mQuadsToDraw = 0;
	
	Texture mLastTexture;

	public void draw(Texture texture, float x, float y, float z, float width, float height, short u, short v, short uend, short vend, float rotation, int effects) {
		// Textures are compared by reference. A switch draws the quads already queued under the
		// old texture first. On the first call nothing is queued, so flush does nothing.
		if (mLastTexture != texture) {
			flush();
		}
		
		mLastTexture = texture;
		jniDraw(x, y, z, width, height, u, v, uend, vend, rotation, effects);
		mQuadsToDraw++;
		
		// Reaching the native capacity forces a draw, so the count never goes above MAX_QUADS.
		if (mQuadsToDraw == MAX_QUADS) {
			
			flush();
			
		}
	}
	
	public void flush(){
		if (mQuadsToDraw != 0) {
			
			mLastTexture.bind();
			VBO.unbind();

			GLGraphicsEx.GL.glLoadIdentity();
			
			jniFlushGeometry();
			
			mQuadsToDraw = 0;
		}
	}

}
