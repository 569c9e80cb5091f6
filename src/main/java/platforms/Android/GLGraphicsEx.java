/*
 * Renders the abstract GraphicsEx drawing calls with OpenGL ES 1.x through one shared instance,
 * which also registers itself as Defines.TargetGraphics. Rectangles and full ellipses reuse
 * unit-sized shapes that each call moves and scales with the modelview matrix. Lines and triangles
 * build a throwaway shape, and images use the draw-texture extension. A clip rectangle in top-left
 * pixel coordinates is mirrored into the GL scissor box, with a stack for push and pop. Lifecycle
 * callbacks set flags under the instance monitor, updateGLState turns them into EGL start, finish
 * and surface creation, and most drawing calls return early unless isGLReady.
 */
package platforms.Android;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;

import java.util.Stack;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import platforms.Android.tools.BatchPainter;
import platforms.Android.tools.EglHelper;
import platforms.Android.tools.GLShape;
import platforms.Android.tools.GLShapeBuilder;
import platforms.Android.tools.Texture;
import platforms.Android.tools.Utils;
import platforms.base.ResourceManager;

public class GLGraphicsEx extends GraphicsEx {

	/**
	 * GL object of the current EGL surface, replaced on each surface creation in updateGLState and
	 * null before the first one; GL11 holds the same object cast to GL11.
	 */
	public static GL10 GL;
	public static GL11 GL11;
	
	/**
	 * The texture matrix set in setupOpenGL divides texture coordinates by this, so a coordinate
	 * of 256 addresses 0.5 of the texture.
	 */
	public static final int TEXTURE_SCALE_FACTOR = 512;
	
	/**
	 * Current clip in pixels before ScreenDrawingOffset is added; it starts as the empty rectangle
	 * (0,0,0,0).
	 */
	private Rect myClip = new Rect();
	private GLShape myHollowEllipseShape;
	private GLShape myFilledEllipseShape;
	private GLShape myFrameShape;
	private GLShape myRectShape;
	
	public static BatchPainter BatchPainter = new BatchPainter();

	/**
	 * EGL attribute list asking for a zero-size depth buffer, ended by EGL_NONE as EGL requires.
	 */
	private int[] myEglConfig = new int[] { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
	public boolean useHardwareBuffers = true;
	/**
	 * Half-pixel shift added to shape positions and taken off their sizes; updateGLState sets it
	 * to 0 when a software renderer is detected.
	 */
	public float vertexOffset = 0.5f;

	private Canvas myCanvas = new Canvas();
	private int myColor;

	private static Object mySingletonMonitor = new Object();
	private static GLGraphicsEx myInstance = null;
	
	private boolean mIsGLInitialized = false;
	private boolean mPaused = true;
	private boolean mSurfaceInitialized = false;
	private boolean mHasSurface = false;
	private boolean mSurfaceChanged = true;
	private boolean mSurfaceSizeChanged = false;
	
	private EglHelper mEglHelper = new EglHelper();
	/**
	 * Saved clips for pushClip and popClip; each pop needs an earlier push, or java.util.Stack
	 * throws EmptyStackException.
	 */
	private Stack<Rect> myClipBackup = new Stack<Rect>();
	private Rect myViewport;

	/**
	 * Creates the shared instance with size 0 on first use; the real size arrives later through
	 * onResize.
	 */
	public static GLGraphicsEx getInstance() {
		if (myInstance==null) {
			synchronized (mySingletonMonitor) {
		        if (myInstance == null) {
		            myInstance = new GLGraphicsEx(0,0);
		        }
		    }
		}
		return myInstance;
	}
	
	private GLGraphicsEx(int width, int height){
		Width = width;
		Height = height;
		
		Defines.TargetGraphics = this;
		
		myViewport = new Rect(0, 0, width, height);
		// Devices whose lower-cased Build.DEVICE matches this pattern get useHardwareBuffers
		// turned off.
		if(Pattern.matches("(.*sapphire.*)", Build.DEVICE.toLowerCase())){
			useHardwareBuffers = false;
		}
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		// Intersects the request with the current clip, so the clip can only shrink: clip
		// (0,0)-(100,100) with clipRect(50,50,100,100) gives (50,50)-(100,100). Disjoint input
		// leaves right below left, which updateGLClipping treats as empty.
		myClip.set(Math.max(x, myClip.left), Math.max(y, myClip.top), Math.min(x + width, myClip.right), Math.min(y + height, myClip.bottom));
		updateGLClipping(myClip);
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (!isGLReady()) {
			return;
		}
		// only full ellipses are supported
		if (startAngle == 0 && arcAngle == 360) {
			// The shape spans 0..1, so the 0.5 shift plus scaling by width-0.5 makes width 10 at
			// x=0 cover 0.5 to 10. Any angle pair other than 0 and 360 skips this block and draws
			// nothing.
			myHollowEllipseShape.setColor(myColor);

			myHollowEllipseShape.begin();
			{
				GL.glLoadIdentity();
				//offset half a pixel here
				GL.glTranslatef((BasicCanvas.ScreenDrawingOffsetX+x)+vertexOffset, (BasicCanvas.ScreenDrawingOffsetY+y)+vertexOffset, 0);
				GL.glScalef(width-vertexOffset, height-vertexOffset, 0);
				myHollowEllipseShape.draw();
			}
			myHollowEllipseShape.end();
		}
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (!isGLReady()) {
			return;
		}
		// A new two-vertex shape is built on each call; its coordinates are used unscaled, so
		// drawOnce only adds the screen offset.
		GLShapeBuilder line = new GLShapeBuilder(GL10.GL_LINES);
		line.addVertex(x1, y1, 0);
		line.addVertex(x2, y2, 0);
		drawOnce(line.toShape());
	}

	/** Draws a shape given in internal pixels in the current colour, then frees it. */
	private void drawOnce(GLShape shape) {
		// Buffers are committed before drawing and the shape is disposed after end, so a shape
		// passed here cannot be reused.
		shape.commitBuffers();
		shape.setColor(myColor);
		shape.begin();
		{
			GL.glLoadIdentity();
			//offset half a pixel here
			GL.glTranslatef(BasicCanvas.ScreenDrawingOffsetX+vertexOffset, BasicCanvas.ScreenDrawingOffsetY+vertexOffset, 0);
			shape.draw();
		}
		shape.end();
		shape.dispose();
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		if (!isGLReady()) {
			return;
		}
		
		
		myFrameShape.setColor(myColor);
		
		myFrameShape.begin();
		{
			GL.glLoadIdentity();
			//offset half a pixel here
			GL.glTranslatef((BasicCanvas.ScreenDrawingOffsetX+x)+vertexOffset, (BasicCanvas.ScreenDrawingOffsetY+y)+vertexOffset, 0);
			
			GL.glScalef(width-vertexOffset, height-vertexOffset, 0);
			myFrameShape.draw();
		}
		myFrameShape.end();
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		// Converts position, size and arc sizes in one call and reads the results back from
		// Defines.TransformedCoords, halving the arc sizes. Only glLoadIdentity is applied, with
		// no ScreenDrawingOffset translation.
		Defines.internalToScreen(x, y, width, height, arcWidth, arcHeight);
		GLShape roundRectShape = GLShape.createHollowRoundRectangle(
				Defines.TransformedCoords[0]+vertexOffset, Defines.TransformedCoords[1]+vertexOffset, 
				Defines.TransformedCoords[2]-vertexOffset, Defines.TransformedCoords[3]-vertexOffset, 
				Defines.TransformedCoords[4]/2, Defines.TransformedCoords[5]/2);
		
		roundRectShape.commitBuffers();
		
		roundRectShape.setColor(myColor);
		roundRectShape.begin();
		{
			GL.glLoadIdentity();
			roundRectShape.draw();
		}
		roundRectShape.end();
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (!isGLReady()) {
			return;
		}
		// only full ellipses are supported
		if (startAngle == 0 && arcAngle == 360) {
			myFilledEllipseShape.setColor(myColor);

			myFilledEllipseShape.begin();
			{
				GL.glLoadIdentity();
				//offset half a pixel here
				GL.glTranslatef((BasicCanvas.ScreenDrawingOffsetX+x)+vertexOffset, (BasicCanvas.ScreenDrawingOffsetY+y)+vertexOffset, 0);
				GL.glScalef(width-vertexOffset, height-vertexOffset, 0);
				myFilledEllipseShape.draw();
			}
			myFilledEllipseShape.end();
		}
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		if (!isGLReady()) {
			return;
		}

		myRectShape.setColor(myColor);

		myRectShape.begin();
		{
			GL.glLoadIdentity();
			//offset half a pixel here
			GL.glTranslatef((BasicCanvas.ScreenDrawingOffsetX+x)+vertexOffset, (BasicCanvas.ScreenDrawingOffsetY+y)+vertexOffset, 0);
			GL.glScalef(width-vertexOffset, height-vertexOffset, 0);
			myRectShape.draw();
		}
		myRectShape.end();
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		// Same conversion and arc halving as drawRoundRect, but with a filled shape.
		Defines.internalToScreen(x, y, width, height, arcWidth, arcHeight);
		GLShape roundRectShape = GLShape.createFilledRoundRectangle(
				Defines.TransformedCoords[0]+vertexOffset, Defines.TransformedCoords[1]+vertexOffset, 
				Defines.TransformedCoords[2]-vertexOffset, Defines.TransformedCoords[3]-vertexOffset, 
				Defines.TransformedCoords[4]/2, Defines.TransformedCoords[5]/2);

		roundRectShape.commitBuffers();

		roundRectShape.setColor(myColor);
		roundRectShape.begin();
		{
			GL.glLoadIdentity();
			roundRectShape.draw();
		}
		roundRectShape.end();
	}

	@Override
	public int getClipHeight() {
		// The result is negative when clipRect has narrowed the clip to nothing.
		return (myClip.bottom - myClip.top);
	}

	@Override
	public int getClipWidth() {
		return (myClip.right  - myClip.left);
	}

	@Override
	public int getClipX() {
		return myClip.left;
	}

	@Override
	public int getClipY() {
		return myClip.top;
	}

	@Override
	public int getColor() {
		return myColor;
	}

	@Override
	public int getTranslateX() {
		// Always 0: translate shifts the clip rectangle instead of recording an offset that could
		// be read here.
		return 0;
	}

	@Override
	public int getTranslateY() {
		return 0;
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		//if the clip rectangle is the same, don't set it again
		if(!(x == myClip.left && (x+width) == myClip.right && 
				y == myClip.top && (y+height) == myClip.bottom)){
			// Replaces the clip outright instead of intersecting it as clipRect does.
			myClip.left = x;
			myClip.top = y;
			myClip.right = x+width;
			myClip.bottom = y+height;
			updateGLClipping(myClip);
		}
		
	}

	private void updateGLClipping(Rect rect) {
		if (!isGLReady()) {
			return;
		}
		
		GL.glEnable(GL10.GL_SCISSOR_TEST);
		if (rect.width() > 0 && rect.height() > 0) {
			// GL counts scissor y from the bottom, so the bottom edge is flipped: with Height 480,
			// offset 0, top 10 and bottom 60, y is 420 and height is 50.
			GL.glScissor(BasicCanvas.ScreenDrawingOffsetX + rect.left, Height - (BasicCanvas.ScreenDrawingOffsetY + rect.bottom), rect.width(), rect.height());
		} else {
			// With the scissor test on, a zero-size box blocks all drawing for an empty or
			// inverted clip.
			GL.glScissor(0, 0, 0, 0);
		}
	}

	@Override
	public void setColor(int RGB) {
		// Alpha is always 0xFF, whatever the top byte of RGB holds.
		myColor = (0xFF << 24) | RGB;
	}

	@Override
	public void setColor(int red, int green, int blue) {
		// Components are not masked, so each must lie in 0..255; blue 256, for example, adds 1 to
		// green.
		myColor = (0xFF << 24) | (red << 16) | (green << 8) | blue;
	}

	@Override
	public void translate(int x, int y) {
		// The clip moves the opposite way so it keeps covering the same area: translate(10,0)
		// turns a clip left of 50 into 40. The GL scissor is not re-sent here.
		myCanvas.translate(x, y);
		// Our clip has to be translated, too
		myClip.left -= x;
		myClip.right -= x;
		myClip.top -= y;
		myClip.bottom -= y;
	}

	@Override
	public void drawImage(Texture image, int x, int y) {
		drawImage(image, x, y, image.getWidth(), image.getHeight());
	}

	public static boolean isDrawTextureSupported() {
		return true;
	}

	public void setViewPort(int x, int y, int w, int h) {
		myViewport.set(x, y, w, h);
	}

	@Override
	public void drawImage(short imageId, int x, int y) {
		// Fetches the texture by id from the images group and draws it at its own size.
		Texture tex = ResourceManager.getImage(imageId, "images", true);
		drawImage(tex, x, y, tex.Width, tex.Height);
	}

	public void drawImage(Texture image, int x, int y, int width, int height){
		if (!isGLReady()) {
			return;
		}
		
		// The caller's clip is saved, narrowed to the destination rectangle, then restored, so
		// width and height only crop and the texture is drawn at image.Width by image.Height.
		// glDrawTexfOES uses a bottom-left origin: with Height 480, y 100 and image height 64, it
		// draws at 316.
		image.bind();
		
		pushClip();
		clipRect(x, y, width, height);
		((GL11Ext) GL).glDrawTexfOES(BasicCanvas.ScreenDrawingOffsetX+x, Height -  (BasicCanvas.ScreenDrawingOffsetY+image.Height+y), 0, image.Width, image.Height);
		popClip();
	}
	
	/**
	 * Shifts the whole texture left and up by src_x and src_y so that texel lands on dest_x,
	 * dest_y, then crops it to width by height: src_x 32 with dest_x 100 starts the texture at 68.
	 */
	public void drawImage(Texture image, int src_x, int src_y, int dest_x, int dest_y, int width, int height) {
		if (!isGLReady()) {
			return;
		}
		image.bind();
		pushClip();
		clipRect(dest_x, dest_y, width, height);
		((GL11Ext) GL).glDrawTexfOES(BasicCanvas.ScreenDrawingOffsetX+dest_x-src_x, Height -  (BasicCanvas.ScreenDrawingOffsetY+image.Height+dest_y-src_y), 0, image.Width, image.Height);
		popClip();
	}

	@Override
	public void popClip() {
		// Restores the last pushed clip and applies it to the GL scissor again.
		myClip.set(myClipBackup.pop());
		updateGLClipping(myClip);
	}

	@Override
	public void pushClip() {
		// Pushes a copy, so later changes to myClip leave the saved rectangle intact.
		myClipBackup.push(new Rect(myClip));
	}
	
	@Override
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (!isGLReady()) {
			return;
		}
		GLShapeBuilder triangle = new GLShapeBuilder(GL10.GL_TRIANGLES);
		triangle.addVertex(x1, y1, 0);
		triangle.addVertex(x2, y2, 0);
		triangle.addVertex(x3, y3, 0);
		drawOnce(triangle.toShape());
	}

	public void flushGraphics() {
		if (!isGLReady()) {
			return;
		}
		
		// Batched drawing is flushed before the swap so that it appears in this frame.
		BatchPainter.flush();
		
		// Copy display  buffer
		mEglHelper.swap();
		
		// Clear states
		GL.glDisable( GL10.GL_SCISSOR_TEST );
		// The scissor is off during the clear so the whole buffer is cleared; the clip is then
		// applied again for the next frame.
		GL.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		updateGLClipping(myClip);
	}
	
	/**
	 * Creates unit-sized (0..1) frame, filled rectangle and ellipse shapes that the draw and fill
	 * calls scale to size, disposing any previous ones first; updateGLState calls it on each
	 * surface creation.
	 */
	private void rebuildShapes(){
		if(myFrameShape != null){
			myFrameShape.dispose();
		}
		myFrameShape = GLShape.createRectangle(0,0,1,1, false);
		myFrameShape.commitBuffers();
		
		if(myRectShape != null){
			myRectShape.dispose();
		}
		myRectShape = GLShape.createRectangle(0,0,1,1, true);
		myRectShape.commitBuffers();
		
		if(myHollowEllipseShape != null){
			myHollowEllipseShape.dispose();
		}
		myHollowEllipseShape = GLShape.createHollowEllipse(0, 0, 1, 1);
		myHollowEllipseShape.commitBuffers();
		
		if(myFilledEllipseShape != null){
			myFilledEllipseShape.dispose();
		}
		myFilledEllipseShape = GLShape.createFilledEllipse(0, 0, 1, 1);
		myFilledEllipseShape.commitBuffers();
	}

	//###################################################################################################
	//*********************************************************************************** GL Lifecycle
	public synchronized boolean isGLReady() {
		// Drawing needs all five: resumed, a surface present, EGL started, the surface set up, and
		// a GL object.
		return ((!mPaused) && mHasSurface && mIsGLInitialized && mSurfaceInitialized && GL != null);
	}

	public synchronized void updateGLState(SurfaceHolder holder) {
		if (!mHasSurface) {
			// With no surface, it wakes onSurfaceDestroyed, which waits on this monitor, and does
			// nothing else.
			notifyAll();
			return;
		}
		// Pausing finishes EGL. Resuming starts it again and marks the surface changed, so the
		// block below builds a new one.
		if (mPaused && mIsGLInitialized) {
			mEglHelper.finish();
			mIsGLInitialized = false;
		}
		if (!mPaused && !mIsGLInitialized) {
			mEglHelper.start(myEglConfig);
			mIsGLInitialized = true;
			
			mSurfaceChanged = true;
			mSurfaceInitialized = false;
		}
		if (holder.getSurface() != null && holder.getSurface().isValid() && (mSurfaceChanged || mSurfaceSizeChanged)) {
			// Width and Height are 0 after onSurfaceCreated, so no surface is built until onResize
			// has supplied a size.
			if (mIsGLInitialized && Width > 0 && Height > 0) {
				GL = (GL10) mEglHelper.createSurface(holder);
				GL11 = (javax.microedition.khronos.opengles.GL11)GL; 
				if (Utils.isSoftwareRenderer()) {
					vertexOffset = 0;
				}

				// Once the new GL object exists, resources are invalidated and shapes rebuilt
				// before GL state is configured.
				ResourceManager.invalidateAll();
				rebuildShapes();
				setupOpenGL();
				mSurfaceChanged = false;
				mSurfaceSizeChanged = false;
				mSurfaceInitialized = true;
				
				// Each of the three flushes swaps buffers and clears with the new state in place.
				flushGraphics();
				flushGraphics();
				flushGraphics();
			}
		}
	}

	private void setupOpenGL() {
		GL.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		GL.glClearColor(0, 0, 0, 1);

		GL.glShadeModel(GL10.GL_FLAT);
		GL.glDisable(GL10.GL_DEPTH_TEST);
		GL.glEnable(GL10.GL_TEXTURE_2D);
		GL.glEnable(GL10.GL_DITHER);
		GL.glDisable(GL10.GL_LIGHTING);

		// texture coordinates are given in units of 1/TEXTURE_SCALE_FACTOR
		GL.glMatrixMode(GL10.GL_TEXTURE);
		GL.glLoadIdentity();
		GL.glScalef(1.0f / TEXTURE_SCALE_FACTOR, 1.0f / TEXTURE_SCALE_FACTOR, 1.0f);

		GL.glMatrixMode(GL10.GL_MODELVIEW);

		// update the size of the surface
		updateSize();

		// Applies the current clip to the newly configured GL.
		updateGLClipping(myClip);

		GL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	private void updateSize() {
		GL.glViewport(0, 0, Width, Height);
		GL.glMatrixMode(GL10.GL_PROJECTION);
		GL.glLoadIdentity();
		// Passing bottom as Height and top as 0 makes y grow downward, matching the top-left pixel
		// coordinates callers pass.
		GL.glOrthof(0, Width, Height, 0, 0, 1);

		GL.glShadeModel(GL10.GL_FLAT);
		GL.glEnable(GL10.GL_BLEND);
		// The source colour is added unscaled by its alpha, which matches premultiplied-alpha
		// textures.
		GL.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// 0x10000 is 1.0 in 16.16 fixed point, so the base colour is opaque white.
		GL.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);

		GL.glEnable(GL10.GL_TEXTURE_2D);

		GL.glMatrixMode(GL10.GL_MODELVIEW);
		GL.glLoadIdentity();
	}

	public synchronized void onPause() {
		mPaused = true;
	}
	
	public synchronized void onResume() {
		mPaused = false;
	}

	public synchronized void onSurfaceDestroyed() {
		mHasSurface = false;

		
		// Waits only when a surface was set up; wait releases the monitor until updateGLState sees
		// no surface and calls notifyAll.
		if (mSurfaceInitialized) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		mSurfaceInitialized = false;
	}

	public synchronized void onSurfaceCreated() {
		mHasSurface = true;
		mSurfaceInitialized = false;
		// The size is reset so updateGLState builds no surface until onResize reports the real
		// size.
		Width = 0;
		Height = 0;
	}

	public synchronized void onResize(int width, int height) {
		Width = width;
		Height = height;
		// The next updateGLState then rebuilds the surface at the new size.
		mSurfaceSizeChanged = true;
	}
	//################################################################################################### END GL Lifecycle
}
