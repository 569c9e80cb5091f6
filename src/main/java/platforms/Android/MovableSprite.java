package platforms.Android;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.CollisionMap;

import android.graphics.Bitmap;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.tools.BatchPainter;
import platforms.Android.tools.Texture;
import platforms.base.ResourceManager;

/**
 * Basically this is a pointer to all of the basic data you need for animation:<BR>
 * Frames<BR>
 * Transformations (rotate/flip)<BR>
 * Timed animation (will be returned to the BasicSprite when animation is over).<BR>
 * Position (relative to the containing sprite).
 */
public class MovableSprite implements ResourceManager.IPoolable {

	/** No transformation. */
	public static final int TRANS_NONE = 0;
	
	/** Horizontal flip. */
	public static final int TRANS_MIRROR = 2;
	
	/** Vertical flip. */
	public static final int TRANS_MIRROR_ROT180 = 1;
	
	/** Mirrored and rotated by 270 degrees. */
	public static final int TRANS_MIRROR_ROT270 = 4;
	
	/** Mirrored and rotated by 90 degrees. */
	public static final int TRANS_MIRROR_ROT90 = 7;
	
	/** 180 rotation */
	public static final int TRANS_ROT180 = 3;
	
	/** 270 rotation, same as 90 rotation and both flip. */
	public static final int TRANS_ROT270 = 6;
	
	/** 90 rotation, same as 270 rotation and both flip. */																
	public static final int TRANS_ROT90 = 5;
	
	// OpenGL pointer to texture. 
	private Texture[] mTextures;
	
	// Life loops (animations) are calculated in milliseconds, so need to hold time elapsed. 
	private long myAnimationTimeElapsed;
	
	// The current animation loop. 
	private ResourceManager.AnimationDescriptor myCurrentAnimationDescriptor;
	
	// Sub-sprite descriptors of the current animation. 
	private ResourceManager.SubSpriteDescriptor[] myCurrentSubSpriteDescriptors;
	
	// Relative positions of the sub-sprites, transformed by the current transformation. 
	private int[] myRelativeX;
	private int[] myRelativeY;
	
	// Current frame in the animation. 
	private int myCurrentFrame;
	
	private ResourceManager.SpriteDescriptor mySpriteDescriptor;
		
	// X offset relative to father. 
	private int mX;
	
	// Y offset relative to father. 
	private int mY;
	
	// Width and height are swapped by transformations that turn the sprite on its side. 
	private int myWidth;
	private int myHeight;
	
	// Some animations need to be run once, and then the previous animation resumes. 
	public boolean IsRunningOnce;
	
	// If false, means that this object needs to run in its current state
	// until it loops/somehow naturally ends.
	private boolean myInterruptable = true;
	
	// Previous animation, in case there is a run-once animation requested. 
	// In that case, return to the previous animation after the run-once animation ends. 
	private ResourceManager.AnimationDescriptor myPreviousAnimation;
	
	// Current transform. 
	private int myCurrentTransform;	
	
	// The father sprite. 
	private BasicSprite myFather;
		
	/**
	 * Initialize the MovableSprite with data on the sprite type and the initial animation type. 
	 * @param spriteId SpriteDescriptor abstract id. 
	 * @param animationId AnimationDescriptor abstract id.
	 * @param father BasicSprite owner.
	 */
	public void initMovableSprite(int spriteId, int animationId, BasicSprite father) {
		mySpriteDescriptor = ResourceManager.getSpriteDescriptor(spriteId);
		 
		myFather = father;
		
		// Set to no tranformation. 
		myCurrentTransform = 0;
		setPosition(0, 0);
		
		rebuildAnimation(animationId);
	}
	
	/**
	 * An animation has changed, need to rebuild relevant data
	 * @param animationId The abstract id of the new animation.
	 */
	private void rebuildAnimation(int animationId) {
		// The new descriptor is looked up before the old images are released. The arrays below are
		// sized from the new animation's sub-sprite count, which may differ from the previous one.
		ResourceManager.AnimationDescriptor cad = ResourceManager.getAnimationDescriptor(mySpriteDescriptor.Id, animationId);
		ResourceManager.SubSpriteDescriptor currentSpriteDescriptor;
		
		// Release image that we had before. 
		if (myCurrentSubSpriteDescriptors != null) {
			// Every image taken with getImage in this method is released here on the next rebuild,
			// or in dispose.
			for (int i = 0; i < myCurrentSubSpriteDescriptors.length; i++) {
				currentSpriteDescriptor = myCurrentSubSpriteDescriptors[i];
				
				ResourceManager.releaseImage(currentSpriteDescriptor.ImageId);
			}
		}
		
		// Now set the updated descriptors. 
		myCurrentAnimationDescriptor = cad;			

		// Initialize the required parts. 
		myCurrentSubSpriteDescriptors = myCurrentAnimationDescriptor.NormalSubSprites;
		
		mTextures = new Texture[myCurrentSubSpriteDescriptors.length];
		myRelativeX = new int[myCurrentSubSpriteDescriptors.length];
		myRelativeY = new int[myCurrentSubSpriteDescriptors.length];
								
		// Now set the non-transformed descriptors. 
		for (int i = 0; i < myCurrentSubSpriteDescriptors.length; i++) {
			// Get a required ones.
			currentSpriteDescriptor = myCurrentSubSpriteDescriptors[i];	
			
			mTextures[i] = ResourceManager.getImage(currentSpriteDescriptor.ImageId, "images", true);

			// Untransformed offsets come first. setTransform rewrites only the sub-sprites that
			// have an offset or a frame size different from the sprite, and the rest keep these
			// values.
			myRelativeX[i] = currentSpriteDescriptor.RelX;
			myRelativeY[i] = currentSpriteDescriptor.RelY;
		}
		
		// Ok - now set default width and height - the transform method will do its magic. 
		myWidth = mySpriteDescriptor.Width;
		// This resets to the untransformed size, and setTransform swaps it again if the current
		// transform is on its side.
		myHeight = mySpriteDescriptor.Height;
		
		// Use internal transform function
		setTransform(myCurrentTransform);
		// A new animation always starts at frame 0. The elapsed time is reset in setAnimation, not
		// here.
		setFrame(0);
	}
		
	/**
	 * Accessor - returns the X coordinate of the object (externally known). <BR>
	 * Note: this is NOT affected by transformations!!!!!!
	 * @return externally known X coordinate. 
	 */
	public int getX() {
		return this.mX;
	}
	
	/**
	 * Accessor - returns the Y coordinate of the object (externally known). <BR>
	 * Note: this is NOT affected by transformations!!!!!!
	 * @return externally known Y coordinate. 
	 */
	public int getY() {
		return this.mY;
	}
		
	/**
	 * Accessor - returns the width of the object (externally known). <BR>
	 * Note: this is affected by transformations!!!!!!
	 * @return externally known width. 
	 */
	public int getWidth() {
		return this.myWidth;
	}

	/**
	 * Accessor - returns the height of the object (externally known). <BR>
	 * Note: this is affected by transformations!!!!!!
	 * @return externally known height. 
	 */
	public int getHeight() {
		return this.myHeight;
	}
	
	/**
	 * Mutator - set the transformation and update the relative offsets and the size. 
	 * @param transformationCode the desired transformation. 
	 */
	public void setTransform(int transformationCode) {
		myCurrentTransform = transformationCode;		
		
		// Transform all offsets according to the current transformation. 
		for (int i = 0; i < myCurrentSubSpriteDescriptors.length; i++) {
			transformRelativePosition(i);			
		}
		
		// On-side transforms swap the reported size. For example, a 32x16 sprite rotated by 90
		// reports width 16 and height 32.
		if (CanvasManager.isOnSide(transformationCode)) {
			myWidth = mySpriteDescriptor.Height;
			myHeight = mySpriteDescriptor.Width;
		}
		else {
			myWidth = mySpriteDescriptor.Width;
			myHeight = mySpriteDescriptor.Height;
		}
		
	}
	
	/**
	 * Transform the relative offsets - necessary if the image is transformed. 
	 * @param subSpriteIndex index of the image. 
	 */
	private void transformRelativePosition(int subSpriteIndex) {
		// An offset of 0,0 with a frame covering the whole sprite stays at 0,0 under any
		// transform, so it is skipped.
		ResourceManager.SubSpriteDescriptor desc = myCurrentSubSpriteDescriptors[subSpriteIndex];
		
		// Will translate the points to be relative to the frame, transform, and then translate back. 
		// If there is no local offset, no need for this. 
		if (myCurrentSubSpriteDescriptors[subSpriteIndex].RelX != 0 || 
			myCurrentSubSpriteDescriptors[subSpriteIndex].RelY != 0 ||
			desc.FrameWidth != mySpriteDescriptor.Width || 
			desc.FrameHeight != mySpriteDescriptor.Height) {						
			
			// Shape holding the doubled relative position and the doubled frame size, preceded by 0. 
			int[] p = 
				new int[] { 
					0,
					myCurrentSubSpriteDescriptors[subSpriteIndex].RelX * 2, 
					myCurrentSubSpriteDescriptors[subSpriteIndex].RelY * 2, 
					desc.FrameWidth * 2, 
					desc.FrameHeight * 2
			};
															
			// Now make the required transformations. 
			CanvasManager.transformShape(
					p, 
					myCurrentTransform, 
					mySpriteDescriptor.Width, 
					mySpriteDescriptor.Height, 
					null);
			
			// Values were passed doubled and are halved back to pixels here. Integer division
			// truncates toward zero, so -7 gives -3.
			myRelativeX[subSpriteIndex] = p[1] / 2;
			myRelativeY[subSpriteIndex] = p[2] / 2;
		}		
	}
	
	/**
	 * Mutator - set animation. Will only prevail if the current animation is interruptable. 
	 * @param animationType AnimationDescriptor type. 
	 */
	public void setAnimation(int animationType) {
		// The request is dropped silently while a non-interruptible run-once animation is playing.
		if (myInterruptable) {
			rebuildAnimation(animationType);
			
			// Reset these. 
			myAnimationTimeElapsed = 0;
			// setAnimationRunOnce sets this flag back to true after calling this method, so that
			// order must be kept.
			IsRunningOnce = false;
		}
	}
	
	/**
	 * Is the animation interuptable? Always true unless set otherwise. 
	 */
	public boolean IsInterruptible() {
		return myInterruptable;
	}
	
	/**
	 * Accessor - length of current running animation. 
	 * @return length of current running animation. 
	 */
	public int getAnimationLength() {
		return myCurrentAnimationDescriptor.Frames;
	}
	
	/**
	 * Accessor - get current frame of animation. 
	 * @return current frame of an animation. 
	 */
	public int getFrame() {
		return this.myCurrentFrame;
	}
	
	/**
	 * Mutator - set frame. 
	 * @param frame new frame. 
	 */
	public void setFrame(int frame) {
		myCurrentFrame = frame;
	}	
	
	/**
	 * Pixel collides with - this is the basic collision verification and it will test all parts. **/	
	public boolean pixelLevelCollidesWith(MovableSprite movableSprite) {
		// Every sub-sprite of this sprite is tested against every sub-sprite of the other, and the
		// first colliding pair returns true.
		boolean finalResult = true;
		int thisRelativeX;
		int thisRelativeY; 		
		int otherRelativeX;
		int otherRelativeY;
		CollisionMap currentCollisionMap;
		CollisionMap otherCollisionMap; 
		
		for (int i = 0; i < myCurrentSubSpriteDescriptors.length; i++) {
			// Retrieve collision map of relevant object. 
			currentCollisionMap = getCollisionMap(i);
			
			// These positions are relative to the father; the screen drawing offset is not
			// included.
			thisRelativeX = this.mX + myRelativeX[i];
			thisRelativeY = this.mY + myRelativeY[i];
						
			for (int j = 0; j < movableSprite.myCurrentSubSpriteDescriptors.length; j++) {
				otherRelativeX = movableSprite.mX + movableSprite.myRelativeX[j];
				otherRelativeY = movableSprite.mY + movableSprite.myRelativeY[j];
				otherCollisionMap = movableSprite.getCollisionMap(j);
				
				// The map of the sprite further to the right is passed to the other's
				// collidesWith, so the x offset is never negative. The y offset may be negative.
				if (thisRelativeX > otherRelativeX) {
					finalResult = otherCollisionMap.collidesWith(currentCollisionMap, (thisRelativeX - otherRelativeX), (thisRelativeY - otherRelativeY));
				}
				else {
					finalResult = currentCollisionMap.collidesWith(otherCollisionMap, (otherRelativeX - thisRelativeX), (otherRelativeY - thisRelativeY));					
				}								
				
				if (finalResult) {
					return finalResult;
				}							
			}					
		}		
		
		return false;
	}
		
	
	/**
	 * Get the collision map of the current image (used for pixel collision).
	 * @param subSprite index of the relevant sub-sprite (index). 
	 * @return the API co-operative collision map class. 
	 */
	private final CollisionMap getCollisionMap(int subSprite) {
		// Need the original id of the sprite, if the image is an animation will need to get the image according to the frame. 
		ResourceManager.SubSpriteDescriptor desc = myCurrentSubSpriteDescriptors[subSprite];
		
		CollisionMap result;
		int frameId;
		
		// A single-entry sequence is a static image whatever the current frame is. Otherwise
		// myCurrentFrame must be less than the sequence length.
		if (desc.FrameSequence.length > 1) {
			frameId = desc.FrameSequence[myCurrentFrame];
		}
		else {
			frameId = desc.FrameSequence[0];
		}
		
		// Determine if the identical collision map has been previously retrieved (same image, same transformation and same frame)
		result = ResourceManager.getSpritesCollisionMap(desc, frameId, myCurrentTransform);
						
		// Maps are cached per descriptor, frame and transform, so the pixels are read only on the
		// first miss.
		if (result == null) {
			// Load the image strip to read the frame's pixels. 
			Texture img = ResourceManager.getImage(desc.ImageId, "images", false);
			// The buffer holds one int per pixel of the untransformed frame. The transform is
			// handed to CollisionMap.
			int[] buffer = new int[desc.FrameWidth * desc.FrameHeight];
			int originX, originY, width, height;
			
			// UV mapping is in 0..512 units of the image size. For example, U 256 on a 1024-wide
			// image gives origin 512.
			originX = (img.getWidth() * desc.FramesUVMapping[frameId][0]) / GLGraphicsEx.TEXTURE_SCALE_FACTOR;
			originY = (img.getHeight() * desc.FramesUVMapping[frameId][1]) / GLGraphicsEx.TEXTURE_SCALE_FACTOR;
			width = desc.FrameWidth;
			height = desc.FrameHeight;
						
							
			// An IOException is rethrown unchecked, without the cause.
			try {
				Bitmap imageBitmap = img.getBitmap();
									
				// Read the frame's pixels from the bitmap.
				imageBitmap.getPixels(buffer, 0, width, originX, originY, width, height);
				
				imageBitmap.recycle();
				
			}
			
			catch (IOException e) {
				// The bitmap could not be loaded. 
				throw new RuntimeException();
			}

			// This matches the getImage call above, which was made only to read pixels.
			ResourceManager.releaseImage(desc.ImageId);				
													
			result = new CollisionMap(buffer, desc.FrameWidth, desc.FrameHeight, myCurrentTransform);
					
			// Cache it for later use.
			ResourceManager.putSpritesCollisionMap(desc, frameId, myCurrentTransform, result);
		}			
		

		return result;
	}
	
	/**
	 * Release all references to components. 
	 */	
	public void dispose() {
		// Queued draws are flushed first, before the images they may use are released.
		GLGraphicsEx.BatchPainter.flush();
		// Release image that we had before. 
		for (int i = 0; i < myCurrentSubSpriteDescriptors.length; i++) {
			ResourceManager.releaseImage(myCurrentSubSpriteDescriptors[i].ImageId);
		}
		
		myCurrentAnimationDescriptor = null;
		myRelativeX = null;
		myRelativeY = null;
		myCurrentSubSpriteDescriptors = null;
		myCurrentSubSpriteDescriptors = null;
		mTextures = null;
		myFather = null;		
	}
	
	/**
	 * Paint the sprite part - without changing user transformation (that was taken care of by this point).  
	 */
	public void paint(GraphicsEx g) {
    	GL10 gl = GLGraphicsEx.GL;
    	// The matrix is reset, so x and y below are absolute screen positions.
    	gl.glLoadIdentity();
    	
    	BatchPainter batch = GLGraphicsEx.BatchPainter;

    	// Use the original sub-sprite descriptors; the offsets are already transformed. 
		for (int i = 0; i < myCurrentSubSpriteDescriptors.length; i++) {
			ResourceManager.SubSpriteDescriptor descriptor = myCurrentSubSpriteDescriptors[i];			
			Texture textureToDraw = mTextures[i];	
			
			int currentPainterFrame; 
			
			// Paint a frame, whatever it is at the moment
			if (descriptor.FrameSequence.length > 1) {
				currentPainterFrame = descriptor.FrameSequence[myCurrentFrame];
			}
			else {
				currentPainterFrame = descriptor.FrameSequence[0];			
			}

			// The screen drawing offset is added only when painting.
			int x = mX + BasicCanvas.ScreenDrawingOffsetX + myRelativeX[i]; 
			int y = mY + BasicCanvas.ScreenDrawingOffsetY + myRelativeY[i];
			// Same 0..512 UV units as in getCollisionMap.
			short _U1 = descriptor.FramesUVMapping[currentPainterFrame][0]; 
			short _V1 = descriptor.FramesUVMapping[currentPainterFrame][1];
			short _U2 = descriptor.FramesUVMapping[currentPainterFrame][2]; 
			short _V2 = descriptor.FramesUVMapping[currentPainterFrame][3];
			int w = descriptor.FrameWidth; 
			int h = descriptor.FrameHeight;			
			
			// Take care of the transformations (rotation in degrees, then flip mode). 
			switch (myCurrentTransform) {
				case TRANS_MIRROR:
    				batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 0, BatchPainter.SFX_FLIP_HORIZONTAL);
    				break;
	        		
	            case TRANS_MIRROR_ROT180:
	            	batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 180, BatchPainter.SFX_FLIP_HORIZONTAL);
					break;
	                
				case TRANS_MIRROR_ROT270:
					batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 270, BatchPainter.SFX_FLIP_HORIZONTAL);
					break;
								
				case TRANS_MIRROR_ROT90:
					batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 90, BatchPainter.SFX_FLIP_HORIZONTAL);						
					break;
								
				case TRANS_ROT180:
					batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 180, BatchPainter.SFX_NONE);
					break;
								
				case TRANS_ROT270:
					batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 270, BatchPainter.SFX_NONE);
					break;
								
				case TRANS_ROT90:
					batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 90, BatchPainter.SFX_NONE);
					break;
				// TRANS_NONE and any unknown code draw untransformed.
				default: 
    				batch.draw(textureToDraw, x, y, 0, w, h, _U1, _V1, _U2, _V2, 0, BatchPainter.SFX_NONE);
    				break;	                    		
			}
		}			
	}
	
	/**
	 * Advance the animation according to the elapsed time.
	 * @param time time elapsed since previous call. 
	 * @return false if a run-once animation ended and the resumed animation has at most one frame, true otherwise. 
	 */
	public boolean animate(long time) {
		boolean IsAnimatable = true;
		
		myAnimationTimeElapsed += time;
		// Rate is in milliseconds per frame and must be positive, or the division below fails.
		int rate = myCurrentAnimationDescriptor.Rate;
		
		// If we need to advance a frame...
		if (rate <= myAnimationTimeElapsed) {
			// Number of frames that passed in the elapsed time.
			int totalFramesToAdd = (int) myAnimationTimeElapsed / rate;
			
			// Advance by calculated frames
			myCurrentFrame += totalFramesToAdd;
			// The remainder is kept. For example, rate 100 with 250 elapsed advances 2 frames
			// and keeps 50 ms for the next step.
			myAnimationTimeElapsed %= rate;
			
			// Repeat if necessary...
			if (myCurrentFrame >= myCurrentAnimationDescriptor.Frames) {
				// If a run-once animation ran, return the previous one.
				if (IsRunningOnce) {
					// A run-once animation requires a saved previous animation to return to.
					if (myPreviousAnimation == null) {
						throw new RuntimeException("Finished running once with no animation to resume to!");
					}
					
					// The id is captured before setAnimation replaces the descriptor. It is the id
					// reported to spriteAnimationEnded.
					int tempPrevAbstractAnimation = myCurrentAnimationDescriptor.AbstractId;
					
					// Interruptable as we no longer need to run
					myInterruptable = true;

					// Resume the previous animation. 
					setAnimation(myPreviousAnimation.AbstractId);
					
					// Now need to free it. 
					myPreviousAnimation = null;
					
					IsRunningOnce = false;
						
					// A resumed animation with at most one frame makes animate return false.
					if (getAnimationLength() <= 1) {
						IsAnimatable = false;
					}
					
					BasicCanvas.spriteAnimationEnded(tempPrevAbstractAnimation, myFather);
				}
				else {
					// The frame wraps around. For example, 6 frames with frame 7 gives frame 1.
					myCurrentFrame = myCurrentFrame % myCurrentAnimationDescriptor.Frames;				
				}
			}
						
			// After a resume, rebuildAnimation has already set the frame to 0.
			setFrame(myCurrentFrame);			
		}		
		
		return IsAnimatable;
	}
		
	
	/**
	 *  Set animation and run once, then return to previously set animation.
	 * First checks for previous set up (in case of tapping long enough to trigger this in the middle of a one time animation. 
	 * @param animationType the AnimationDescriptor abstract id. 
	 * @param isInterruptable whether the run-once animation may be interrupted. 
	 */
	public void setAnimationRunOnce(int animationType, boolean isInterruptable) {
		// Ignored while a non-interruptible run-once is playing. A chained run-once keeps the
		// original previous animation.
		if (myInterruptable) {		
			// Do not override the previous animation, if this animation is already a run-once. 
			if (!IsRunningOnce) {
				myPreviousAnimation = myCurrentAnimationDescriptor;
			}
			
			setAnimation(animationType);
			
			// This must follow setAnimation, which clears it.
			IsRunningOnce = true;
			// This is set last because setAnimation checks myInterruptable.
			myInterruptable = isInterruptable;
		}
	}
	
	/**
	 * Get the current animation (abstract type)
	 */
	public int getCurrentAnimation() {
		return myCurrentAnimationDescriptor.AbstractId;
	}
	
	/**
	 * Set the rountine's position (relative to BasicSprite). 
	 * @param x x coordinate of image.
	 * @param y y coordinate of image.
	 */
	public void setPosition(int x, int y) {
		this.mX = x;
		this.mY = y;
	}
	
	public boolean isRunningOnce() {
		return this.IsRunningOnce;
	}

	@Override
	public void resetToNew() {
		// Returns the object to its pooled state. Images are not released here. mX and mY are left
		// as they are, because initMovableSprite sets them.
		IsRunningOnce = false;
		myFather = null;
		myCurrentTransform = 0;
		mySpriteDescriptor = null;
		mTextures = null;
		myCurrentSubSpriteDescriptors = null;
		myCurrentAnimationDescriptor = null;
		myAnimationTimeElapsed = 0;		
		myCurrentFrame = 0;
		myInterruptable = true;
		myPreviousAnimation = null;
		myWidth = 0;
		myHeight = 0;
		myRelativeY = null;
		myRelativeX = null;
	
	}	
}
