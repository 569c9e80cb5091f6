package platforms.Android.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Collects the vertices and indices of a GLShape. Every added vertex is also appended to the index
 * list; addVertexReference appends an earlier vertex's index again.
 */
public class GLShapeBuilder {

	private final int mDrawingMode;
	private final ArrayList<float[]> mVertices = new ArrayList<float[]>();
	private final ArrayList<Integer> mIndices = new ArrayList<Integer>();

	public GLShapeBuilder(int drawingMode) {
		mDrawingMode = drawingMode;
	}

	/**
	 * Returns the new vertex's index.
	 */
	public int addVertex(float x, float y, float z) {
		int index = mVertices.size();
		mVertices.add(new float[] { x, y, z });
		mIndices.add(index);
		return index;
	}

	public void addVertexReference(int index) {
		mIndices.add(index);
	}

	/**
	 * Returns a shape holding three floats per vertex and one short per index, in native order as
	 * GL reads them. Its buffers still have to be committed before it is drawn.
	 */
	public GLShape toShape() {
		FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(mVertices.size() * 3 * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (float[] vertex : mVertices) {
			vertexBuffer.put(vertex);
		}
		vertexBuffer.flip();

		ShortBuffer indexBuffer = ByteBuffer.allocateDirect(mIndices.size() * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int index : mIndices) {
			indexBuffer.put((short) index);
		}
		indexBuffer.flip();

		GLShape shape = new GLShape(mDrawingMode);
		shape.setBuffers(vertexBuffer, indexBuffer);
		return shape;
	}
}
