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
