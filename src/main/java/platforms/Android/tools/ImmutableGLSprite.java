package platforms.Android.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.GLGraphicsEx;
import platforms.base.ResourceManager;

/**
 * A fixed number of textured quads, each with texture coordinates for every frame, drawn in one
 * call from buffer objects. The buffers are uploaded on the first draw after a change and again
 * after invalidate (context loss). Texture coordinates are in 1/512 of the texture. Without a
 * texture of its own the sprite draws with the texture the caller bound.
 */
public class ImmutableGLSprite {

	private static final int FLOATS_PER_QUAD = 8; // four corners, x and y each
	private static final int INDICES_PER_QUAD = 6; // two triangles

	private final int mMaxQuads;
	private final Texture mTexture;
	private int mQuadCount = 0;

	private final FloatBuffer mVertices;
	private final FloatBuffer mTexCoords; // frame after frame, each mMaxQuads quads long
	private final ShortBuffer mIndices;

	private VBO mVertexVBO;
	private VBO mTexCoordVBO;
	private VBO mIndexVBO;
	private boolean mDirty = true;

	public ImmutableGLSprite(int quads, int frames) {
		this(quads, frames, null);
	}

	public ImmutableGLSprite(int quads, int frames, Texture texture) {
		mMaxQuads = quads;
		mTexture = texture;
		mVertices = newFloatBuffer(quads * FLOATS_PER_QUAD);
		mTexCoords = newFloatBuffer(quads * FLOATS_PER_QUAD * frames);
		mIndices = ByteBuffer.allocateDirect(quads * INDICES_PER_QUAD * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int i = 0; i < quads; i++) {
			int corner = i * 4;
			mIndices.put((short) corner).put((short) (corner + 1)).put((short) (corner + 2));
			mIndices.put((short) corner).put((short) (corner + 2)).put((short) (corner + 3));
		}
		ResourceManager.registerGLSprite(this);
	}

	private static FloatBuffer newFloatBuffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Places the next free quad and returns its index.
	 */
	public int addQuad(int x, int y, int width, int height) {
		int index = mQuadCount;
		setQuad(index, x, y, width, height);
		return index;
	}

	public void setQuad(int index, int x, int y, int width, int height) {
		int at = index * FLOATS_PER_QUAD;
		mVertices.put(at, x).put(at + 1, y);
		mVertices.put(at + 2, x + width).put(at + 3, y);
		mVertices.put(at + 4, x + width).put(at + 5, y + height);
		mVertices.put(at + 6, x).put(at + 7, y + height);
		if (index >= mQuadCount) {
			mQuadCount = index + 1;
		}
		mDirty = true;
	}

	/**
	 * Sets the texture rectangle (u1, v1)-(u2, v2) a quad shows in a frame.
	 */
	public void mapTexture(int quad, int frame, short u1, short v1, short u2, short v2) {
		int at = (frame * mMaxQuads + quad) * FLOATS_PER_QUAD;
		mTexCoords.put(at, u1).put(at + 1, v1);
		mTexCoords.put(at + 2, u2).put(at + 3, v1);
		mTexCoords.put(at + 4, u2).put(at + 5, v2);
		mTexCoords.put(at + 6, u1).put(at + 7, v2);
		mDirty = true;
	}

	/**
	 * Removes all quads; addQuad starts again at 0.
	 */
	public void reset() {
		mQuadCount = 0;
		mDirty = true;
	}

	/**
	 * Textured drawing state for draw: texturing, vertex and texture coordinate arrays, no tint.
	 */
	public static void beginDraw() {
		GL11 gl = GLGraphicsEx.GL11;
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public static void endDraw() {
		GLGraphicsEx.GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		VBO.unbind();
	}

	/**
	 * Draws the quads placed so far with their first frame's texture coordinates, between
	 * beginDraw and endDraw.
	 */
	public void draw() {
		if (mQuadCount == 0) {
			return;
		}
		if (mDirty || mVertexVBO == null) {
			upload();
		}
		GL11 gl = GLGraphicsEx.GL11;
		if (mTexture != null) {
			mTexture.bind();
		}
		mVertexVBO.begin();
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
		mTexCoordVBO.begin();
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		mIndexVBO.begin();
		gl.glDrawElements(GL11.GL_TRIANGLES, mQuadCount * INDICES_PER_QUAD, GL11.GL_UNSIGNED_SHORT, 0);
		mIndexVBO.end();
		mTexCoordVBO.end();
		Utils.GLCheck11("ImmutableGLSprite::draw()");
	}

	private void upload() {
		disposeBuffers();
		mVertices.limit(mQuadCount * FLOATS_PER_QUAD);
		mIndices.limit(mQuadCount * INDICES_PER_QUAD);
		mVertexVBO = VBO.createArrayBuffer(mVertices);
		mTexCoordVBO = VBO.createArrayBuffer(mTexCoords);
		mIndexVBO = VBO.createElementBuffer(mIndices);
		mVertices.limit(mVertices.capacity());
		mIndices.limit(mIndices.capacity());
		mDirty = false;
	}

	private void disposeBuffers() {
		if (mVertexVBO != null) {
			mVertexVBO.dispose();
			mTexCoordVBO.dispose();
			mIndexVBO.dispose();
			mVertexVBO = null;
			mTexCoordVBO = null;
			mIndexVBO = null;
		}
	}

	/**
	 * Frees the buffer objects; the sprite is no longer invalidated with the others.
	 */
	public void dispose() {
		disposeBuffers();
		ResourceManager.unregisterGLSprite(this);
	}

	/**
	 * The GL context was lost with the buffers in it; the next draw uploads them again.
	 */
	public void invalidate() {
		mVertexVBO = null;
		mTexCoordVBO = null;
		mIndexVBO = null;
	}
}
