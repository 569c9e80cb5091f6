package LorlaTro.tools;

import platforms.Android.GraphicsEx;
import platforms.Android.MovableSprite;
import platforms.base.ResourceManager;

/**
 * A sprite instance of the game: its unique id, its type, its body and its vector shapes.
 */
public class BasicSprite implements ResourceManager.IPoolable {

	public int myUID;
	public int mySpriteTypeId;
	public PhysicalSprite myPhysicalSprite;
	public CanvasManager myCanvasManager;

	public BasicSprite() {
	}

	/**
	 * A sprite of the given type playing the given animation, logicalWidth x logicalHeight
	 * logical units (whole units) at the precise position x, y and depth z. shapes, when given,
	 * are the CanvasManager shape codes it draws over its animation, set up with shapeParams
	 * (CanvasManager.initParams, may be null). A fixed sprite keeps its place on the screen
	 * instead of scrolling with the world.
	 */
	public static BasicSprite CreateAnimatable(short[] shapes, int spriteTypeId, int animationId, int logicalWidth,
			int logicalHeight, int x, int y, int z, int[][] shapeParams, boolean isFixed) {
		BasicSprite sprite = (BasicSprite) ResourceManager.getPooledInstance(ResourceManager.IPoolable.TYPE_BASIC_SPRITE);
		sprite.mySpriteTypeId = spriteTypeId;
		MovableSprite movable = (MovableSprite) ResourceManager.getPooledInstance(ResourceManager.IPoolable.TYPE_MOVABLE_SPRITE);
		movable.initMovableSprite(spriteTypeId, animationId, sprite);
		sprite.myPhysicalSprite = (PhysicalSprite) ResourceManager.getPooledInstance(ResourceManager.IPoolable.TYPE_PHYSICAL_SPRITE);
		sprite.myPhysicalSprite.initPhysicalSprite(movable, logicalWidth * Defines.PRECISION,
				logicalHeight * Defines.PRECISION, x, y, z, !isFixed);
		if (shapes != null) {
			int[] shapeCodes = new int[shapes.length];
			for (int i = 0; i < shapes.length; i++) {
				shapeCodes[i] = shapes[i];
			}
			sprite.myCanvasManager = (CanvasManager) ResourceManager.getPooledInstance(ResourceManager.IPoolable.TYPE_CANVAS_MENEGER);
			sprite.myCanvasManager.initCanvasManager(sprite, shapeCodes);
			sprite.myPhysicalSprite.myCanvasManager = sprite.myCanvasManager;
			if (shapeParams != null) {
				sprite.myCanvasManager.initParams(shapeParams);
			}
		}
		return sprite;
	}

	public void resetToNew() {
		myUID = -1;
		mySpriteTypeId = -1;
		myPhysicalSprite = null;
		myCanvasManager = null;
	}

	public void update(long time) {
		myPhysicalSprite.update(time);
		MovableSprite movable = myPhysicalSprite.myMovableSprite;
		if (movable != null) {
			movable.animate(time);
		}
	}

	public void paint(GraphicsEx g) {
		myPhysicalSprite.paint(g);
		if (myCanvasManager != null && myPhysicalSprite.isVisible()) {
			myCanvasManager.drawCanvas(g);
		}
	}

	/** Gives the parts back to their pools. */
	public void dispose() {
		if (myPhysicalSprite.myMovableSprite != null) {
			myPhysicalSprite.myMovableSprite.dispose();
			ResourceManager.putPooledInstance(myPhysicalSprite.myMovableSprite, ResourceManager.IPoolable.TYPE_MOVABLE_SPRITE);
		}
		ResourceManager.putPooledInstance(myPhysicalSprite, ResourceManager.IPoolable.TYPE_PHYSICAL_SPRITE);
		if (myCanvasManager != null) {
			ResourceManager.putPooledInstance(myCanvasManager, ResourceManager.IPoolable.TYPE_CANVAS_MENEGER);
		}
		ResourceManager.putPooledInstance(this, ResourceManager.IPoolable.TYPE_BASIC_SPRITE);
	}
}
