package platforms.Android.tools;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.GLGraphicsEx;

/**
 * A GL buffer object holding vertex data (array buffer) or indices (element buffer), uploaded
 * once with GL_STATIC_DRAW. begin binds it so that pointer and draw calls take offsets into it.
 */
public class VBO {

	private final int mTarget;
	private int mBufferId;

	private VBO(int target, Buffer data, int sizeInBytes) {
		mTarget = target;
		GL11 gl = GLGraphicsEx.GL11;
		int[] ids = new int[1];
		gl.glGenBuffers(1, ids, 0);
		mBufferId = ids[0];
		data.position(0);
		gl.glBindBuffer(mTarget, mBufferId);
		gl.glBufferData(mTarget, sizeInBytes, data, GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(mTarget, 0);
		Utils.GLCheck11("VBO::create()");
	}

	public static VBO createArrayBuffer(FloatBuffer data) {
		return new VBO(GL11.GL_ARRAY_BUFFER, data, data.limit() * 4);
	}

	public static VBO createElementBuffer(ShortBuffer data) {
		return new VBO(GL11.GL_ELEMENT_ARRAY_BUFFER, data, data.limit() * 2);
	}

	/**
	 * Binds no buffer to either target, so pointer calls take client-side arrays again.
	 */
	public static void unbind() {
		GL11 gl = GLGraphicsEx.GL11;
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	public void begin() {
		GLGraphicsEx.GL11.glBindBuffer(mTarget, mBufferId);
	}

	public void end() {
		GLGraphicsEx.GL11.glBindBuffer(mTarget, 0);
	}

	/**
	 * Deletes the buffer; repeat calls do nothing.
	 */
	public void dispose() {
		if (mBufferId != 0) {
			GLGraphicsEx.GL11.glDeleteBuffers(1, new int[] { mBufferId }, 0);
			mBufferId = 0;
		}
	}
}
