/*
 * Builds indexed GL ES 1.1 shapes (rectangles, ellipses, capsules and rounded rectangles) through
 * GLShapeBuilder and draws them from VBOs in a flat colour. Rounded rectangles are cached in two
 * MruHashCache instances, one filled and one hollow, keyed by a hash of their parameters. Each
 * cache has its own ShapePurgeStrategy, which counts entries and disposes a shape's VBOs when it
 * is removed. A shape needs setBuffers, then commitBuffers, then begin, draw and end in that
 * order, because draw reads from the VBOs that begin binds.
 */
package platforms.Android.tools;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.GLGraphicsEx;

public class GLShape
{

    private int mColor;
    private float colorAlpha;
    /**
     * Colour components lie between 0 and 1 and are derived by setColor. Until setColor is called
     * they are 0.
     */
    private float colorRed;
    private float colorGreen;
    private float colorBlue;

    /**
     * GL primitive used by draw(), for example GL_TRIANGLE_FAN for filled shapes or GL_LINE_LOOP
     * for outlines.
     */
    private int mDrawingMode;

    private int mElementsCount;

    private FloatBuffer mVertexBuffer;
    private ShortBuffer mIndexBuffer;

    private VBO mVertexVBO;
    private VBO mIndexVBO;
    
    private static MruHashCache<Integer, GLShape> myHollowRoundRectCache = new MruHashCache<Integer, GLShape>(new ShapePurgeStrategy());
    private static MruHashCache<Integer, GLShape> myFilledRoundRectCache = new MruHashCache<Integer, GLShape>(new ShapePurgeStrategy());
        
    private static int getRoundRectHash(float x, float y, float w, float h, float arcWidth, float arcHeight)
    {
        // Hashes the joined text of all six values. For example, (0, 0, 10, 5, 2, 2) hashes
        // "0.0_0.0_10.0_5.0_2.0_2.0_".
        return (x + "_" + y + "_" + w + "_" + h + "_" + arcWidth + "_" + arcHeight + "_").hashCode();
    }
    
    public static void invalidateAll()
    {
        myHollowRoundRectCache.clear();
        myFilledRoundRectCache.clear();
    }
    
    /**
     * The four corners go in order around the rectangle, so the same vertices serve as a fan when
     * filled and as a closed loop when hollow.
     */
    public static GLShape createRectangle(int x, int y, int width, int height, boolean isFilled){      
        GLShapeBuilder builder = new GLShapeBuilder(isFilled ? GL11.GL_TRIANGLE_FAN : GL11.GL_LINE_LOOP);
        builder.addVertex(x,        y,          0);        
        builder.addVertex(x + width, y,          0);
        builder.addVertex(x + width, y + height, 0);
        builder.addVertex(x,         y + height, 0);
        return builder.toShape();
    }

    private static void plotEllipse(int segments, float sizeX, float sizeY, float centerX, float centerY, int angleStart, int angleStop, GLShapeBuilder builder)
    {
        // The step is computed by integer division in degrees. With 6 segments the step is 15°,
        // covering a 90° quarter arc.
        float sdAngle = (float) Math.toRadians(90 / segments);
        float startAngle = (float) Math.toRadians(angleStart);

        // Emits an indexed triangle list: each triangle repeats the centre index and the previous
        // rim index and adds one new rim vertex. With 6 segments this gives 1 + 4 + 1 = 6
        // triangles.
        int centerIndex = builder.addVertex(centerX, centerY, 0);
        builder.addVertex((float) (sizeX * Math.cos(startAngle)) + centerX, (float) (sizeY * Math.sin(startAngle)) + centerY, 0);
        int prevIndex = builder.addVertex((float) (sizeX * Math.cos(startAngle + sdAngle)) + centerX, (float) (sizeY * Math.sin(startAngle + sdAngle)) + centerY, 0);

        float currentAngle = startAngle + 2 * sdAngle;
        for (int i = 1; i < segments - 1; i++)
        {
            builder.addVertexReference(centerIndex);
            builder.addVertexReference(prevIndex);
            prevIndex = builder.addVertex((float) (sizeX * Math.cos(currentAngle)) + centerX, (float) (sizeY * Math.sin(currentAngle)) + centerY, 0);
            currentAngle += sdAngle;
        }

        builder.addVertexReference(centerIndex);
        builder.addVertexReference(prevIndex);
        builder.addVertex((float) (sizeX * Math.cos(Math.toRadians(angleStop))) + centerX, (float) (sizeY * Math.sin(Math.toRadians(angleStop))) + centerY, 0);
    }
    
    private static void plotQuad(float x, float y, float width, float height, GLShapeBuilder builder)
    {      
        // Two triangles share the lt and rb corners: lt, right-top, rb, and then lt, rb,
        // left-bottom.
        int lt = builder.addVertex(x, y, 0);
        builder.addVertex(x + width, y, 0);
        int rb = builder.addVertex(x + width, y + height, 0);
        builder.addVertexReference(lt);
        builder.addVertexReference(rb);
        builder.addVertex(x, y + height, 0);
    }

    private static void plotEllipseLines(int resolution, float sizeX, float sizeY, float centerX, float centerY, int angleStart, int angleStop, GLShapeBuilder builder)
    {
        // Emits resolution + 1 rim points from angleStart to angleStop inclusive. For 180 to 270
        // with 6 steps the step is 90 / 6 = 15°, giving 7 points. The span is divided as ints, so
        // the step is a whole number of degrees.
        float sdAngle = (float) Math.toRadians((angleStop - angleStart) / resolution);
        float startAngle = (float) Math.toRadians(angleStart);

        float currentAngle = startAngle;
        for (int i = 0; i <= resolution; i++)
        {
            builder.addVertex((float) (sizeX * Math.cos(currentAngle)) + centerX, (float) (sizeY * Math.sin(currentAngle)) + centerY, 0);
            currentAngle += sdAngle;
        }
    }

    public static GLShape createFilledRoundRectangle(float x, float y, float w, float h, float arcWidth, float arcHeight)
    {
        int hash = getRoundRectHash(x, y, w, h, arcWidth, arcHeight);
        GLShape shape = myFilledRoundRectCache.get(hash);
        if (shape == null)
        {
            // If twice the arc reaches the width or height, the corner arcs would meet or overlap,
            // so a capsule is drawn instead.
            if (2f * arcWidth >= w || 2f * arcHeight >= h)
            {
                shape = createFilledCapsule(x, y, w, h);
            } else
            {
                GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_TRIANGLE_FAN);
                // The fan starts at the rectangle centre. The four corner arcs then follow in
                // rising angle, 180° to 540° in total.
                builder.addVertex(w / 2f + x, h / 2f + y, 0);
                plotEllipseLines(6, arcWidth, arcHeight, x + arcWidth, y + arcHeight, 180, 270, builder);
                plotEllipseLines(6, arcWidth, arcHeight, x + w - arcWidth, y + arcHeight, 270, 360, builder);
                plotEllipseLines(6, arcWidth, arcHeight, x + w - arcWidth, y + h - arcHeight, 0, 90, builder);
                plotEllipseLines(6, arcWidth, arcHeight, x + arcWidth, y + h - arcHeight, 90, 180, builder);
                // This point equals the first arc's 180° start, which closes the fan's last
                // triangle.
                builder.addVertex(x, y + arcHeight, 0);
                shape = builder.toShape();
            }
            myFilledRoundRectCache.put(hash, shape);
        }     
        return shape;
    }
    
    public static GLShape createHollowRoundRectangle(float x, float y, float w, float h, float arcWidth, float arcHeight)
    {
        int hash = getRoundRectHash(x, y, w, h, arcWidth, arcHeight);
        GLShape shape = myHollowRoundRectCache.get(hash);
        if (shape == null)
        {
            if (2f * arcWidth >= w || 2f * arcHeight >= h)
            {
                shape = createHollowCapsule(x, y, w, h);                
            }
            else
            {
                // A line loop closes by itself, so the hollow version needs neither a centre nor a
                // closing vertex.
                GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_LINE_LOOP);
                plotEllipseLines(6, arcWidth, arcHeight, x + arcWidth, y + arcHeight, 180, 270, builder);
                plotEllipseLines(6, arcWidth, arcHeight, x + w - arcWidth, y + arcHeight, 270, 360, builder);
                plotEllipseLines(6, arcWidth, arcHeight, x + w - arcWidth, y + h - arcHeight, 0, 90, builder);
                plotEllipseLines(6, arcWidth, arcHeight, x + arcWidth, y + h - arcHeight, 90, 180, builder);
                shape = builder.toShape();
            }
            myHollowRoundRectCache.put(hash, shape);
        }
        return shape;
    }

    private static GLShape createHollowCapsule(float x, float y, float w, float h)
    {
        // With equal sides, both semicircles join into a circle, so the ellipse path is used.
        if (w == h)
        {
            return createHollowEllipse(x, y, w, h);
        }
        GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_LINE_LOOP);
        if (w > h)
        {
            // When wider than tall, each end is a semicircle of radius h/2. With 12 steps the step
            // is 180 / 12 = 15°. The right arc runs from 270 to 450, which passes through 360 and
            // comes back to 90.
            plotEllipseLines(12, h / 2f, h / 2f, h / 2f + x, h / 2f + y, 90, 270, builder);
            plotEllipseLines(12, h / 2f, h / 2f, x + w - h / 2f, h / 2f + y, 270, 450, builder);
        } else
        {
            // When taller than wide, the semicircles sit at the top and bottom with radius w/2.
            plotEllipseLines(12, w / 2f, w / 2f, w / 2f + x, w / 2f + y, 180, 360, builder);
            plotEllipseLines(12, w / 2f, w / 2f, w / 2f + x, y + h - w / 2f, 0, 180, builder);
        }        
        return builder.toShape();
    }

    private static GLShape createFilledCapsule(float x, float y, float w, float h)
    {
        if (w == h)
        {
            return createFilledEllipse(x, y, w, h);
        }
        GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_TRIANGLE_FAN);
        builder.addVertex(w / 2f + x, h / 2f + y, 0);
        if (w > h)
        {
            plotEllipseLines(12, h / 2f, h / 2f, h / 2f + x, h / 2f + y, 90, 270, builder);
            plotEllipseLines(12, h / 2f, h / 2f, x + w - h / 2f, h / 2f + y, 270, 450, builder);
            // The 90° start of the left arc is (x + h/2, y + h). Repeating it closes the fan.
            builder.addVertex(h / 2f + x, y + h, 0);
        } else
        {
            plotEllipseLines(12, w / 2f, w / 2f, w / 2f + x, w / 2f + y, 180, 360, builder);
            plotEllipseLines(12, w / 2f, w / 2f, w / 2f + x, y + h - w / 2f, 0, 180, builder);
            // The 180° start of the top arc is (x, y + w/2). Repeating it closes the fan.
            builder.addVertex(x, w / 2f + y, 0);
        }
        return builder.toShape();
    }

    public static GLShape createHollowEllipse(float x, float y, float w, float h)
    {
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        final int resolution = 24;

        GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_LINE_LOOP);
        // 360 / 24 gives 15° steps and 25 points. The 0° and 360° points coincide, and the loop
        // closes on top of them.
        plotEllipseLines(resolution, w / 2f, h / 2f, cx, cy, 0, 360, builder);
        return builder.toShape();
    }

    public static GLShape createFilledEllipse(float x, float y, float w, float h)
    {
        final int resolution = 24;
        // The fan has the centre plus 24 rim points at 0° through 345° in 15° steps. The final (x
        // + w, cy) is the 0° point again, which closes the fan, for 26 vertices in total.
        final float sdAngle = (float) Math.toRadians(360 / resolution);
        final float startAngle = 0;
        GLShapeBuilder builder = new GLShapeBuilder(GL11.GL_TRIANGLE_FAN);
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        builder.addVertex(cx, cy, 0);
        float currentAngle = startAngle;
        for (int i = 0; i < resolution; i++)
        {
            builder.addVertex((float) (w * Math.cos(currentAngle) / 2.0) + cx, (float) (h * Math.sin(currentAngle) / 2.0) + cy, 0);
            currentAngle += sdAngle;
        }
        builder.addVertex(x + w, cy, 0);
        return builder.toShape();
    }

    public GLShape(int drawingMode)
    {
        mDrawingMode = drawingMode;
    }

    public void setBuffers(FloatBuffer vertexBuffer, ShortBuffer indexBuffer)
    {
        mVertexBuffer = vertexBuffer;
        mIndexBuffer = indexBuffer;
        // The element count is the number of indices up to the buffer's limit, which is what
        // glDrawElements draws.
        mElementsCount = indexBuffer.limit();
    }

    public void commitBuffers()
    {
        // Each VBO is created only while none exists. Buffers passed to setBuffers later are
        // uploaded only after dispose has cleared the VBOs.
        if (mVertexVBO == null)
        {
            mVertexVBO = VBO.createArrayBuffer(mVertexBuffer);
        }
        if (mIndexVBO == null)
        {
            mIndexVBO = VBO.createElementBuffer(mIndexBuffer);
        }
    }

    public void setColor(int color)
    {
        mColor = color;
        // Unpacks an ARGB int. The mask removes the sign bits brought in by the shift. For
        // example, 0x80FF0000 gives alpha 128/255 ≈ 0.50, red 1, and green and blue 0.
        colorAlpha = ((color >> 24) & 255) / 255.0f;
        colorRed = ((color >> 16) & 255) / 255.0f;
        colorGreen = ((color >> 8) & 255) / 255.0f;
        colorBlue = ((color >> 0) & 255) / 255.0f;
    }

    public void draw()
    {
        draw(mDrawingMode);
    }

    public void draw(int drawingMode)
    {
        GL11 gl = GLGraphicsEx.GL11;

        // Offset 0 points into the array VBO, which begin must have bound. The same holds for the
        // index offset in glDrawElements.
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
        Utils.GLCheck11("GLShape::draw()");

        gl.glColor4f(colorRed, colorGreen, colorBlue, colorAlpha);

        // The caller can pass a different mode here, for example to draw a fan's vertices as
        // lines.
        gl.glDrawElements(drawingMode, mElementsCount, GL11.GL_UNSIGNED_SHORT, 0);
        Utils.GLCheck11("GLShape::draw()");
    }

    public void begin()
    {
        // Quads queued in the batch painter are drawn first, before texturing is disabled, so they
        // keep their texture state and order.
        GLGraphicsEx.BatchPainter.flush();

        GL11 gl = GLGraphicsEx.GL11;

        gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
        gl.glDisable(GL11.GL_TEXTURE_2D);
        
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);

        mVertexVBO.begin();
        mIndexVBO.begin();
    }

    public void end()
    {
        mVertexVBO.end();
        mIndexVBO.end();

        GLGraphicsEx.GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    public void dispose()
    {
        // The null checks make repeated calls harmless. A later commitBuffers creates new VBOs.
        if (mVertexVBO != null)
        {
            mVertexVBO.dispose();
            mVertexVBO = null;
        }
        if (mIndexVBO != null)
        {
            mIndexVBO.dispose();
            mIndexVBO = null;
        }
    }

    private static class ShapePurgeStrategy implements MruHashCache.PurgeStrategy<Integer, GLShape>
    {
        private static final int SHAPE_THRESHOLD = 50;
        
        /**
         * Counts shapes added to one cache and not yet removed. Each cache has its own instance.
         */
        private int myShapeCount = 0;
        
        @Override
        public boolean canPurge(Integer k, GLShape v)
        {
            // Every entry may be purged.
            return true;
        }

        @Override
        public void onAdd(Integer k, GLShape v)
        {
            myShapeCount++;
        }

        @Override
        public void onClear()
        {
            myShapeCount = 0;
        }

        @Override
        public void onRemove(Object k, GLShape v)
        {
            myShapeCount--;
            if (v != null)
            {
                // Removing an entry frees its GL buffers, so a shape evicted from a cache must not
                // be drawn afterwards.
                v.dispose();
            }
        }

        @Override
        public boolean thresholdReached()
        {
            // Becomes true once 50 or more shapes are held, for example on the 50th add without
            // any removal.
            return myShapeCount >= SHAPE_THRESHOLD;
        }
    }
}
