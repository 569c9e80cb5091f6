package LorlaTro;

import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.TiledBackground;

import java.util.Vector;

import platforms.Android.GraphicsEx;
import platforms.Android.MovableSprite;

/**
 * The sprites of the current room: kept by unique id and in z order, moved and drawn each frame,
 * removed through a queue. It also keeps the world position (the camera, in logical units), its
 * velocity and the sprite the camera follows.
 */
public class GameManager {

	public static int WorldPositionX;
	public static int WorldPositionY;
	public static int TrackedInstancePositionX;
	public static int TrackedInstancePositionY;
	public static int TrackedInstancePositionWidth;
	public static int TrackedInstancePositionHeight;

	private final IntHashtable mySprites = new IntHashtable();
	private final Vector<BasicSprite> mySortedSprites = new Vector<BasicSprite>();
	private final IntVector myRemoveQueue = new IntVector();
	private final IntVector myDestroyedEventQueue = new IntVector();
	private int myNextUID = 1;
	private int myWorldVelocityX;
	private int myWorldVelocityY;
	private BasicSprite myRelativeSprite;
	private boolean myLimitShift;
	private TiledBackground myBackground;

	public GameManager() {
		WorldPositionX = 0;
		WorldPositionY = 0;
	}

	public int append(BasicSprite sprite) {
		sprite.myUID = myNextUID++;
		mySprites.put(sprite.myUID, sprite);
		replaceSpriteInSortedList(sprite, true);
		return sprite.myUID;
	}

	public BasicSprite getSprite(int uid) {
		return (BasicSprite) mySprites.get(uid);
	}

	/**
	 * Puts the sprite in its place by z. Among equal z, zDirectionUp puts it above the others.
	 */
	public void replaceSpriteInSortedList(BasicSprite sprite, boolean zDirectionUp) {
		mySortedSprites.remove(sprite);
		int z = sprite.myPhysicalSprite.getLogicalZ();
		int index = 0;
		while (index < mySortedSprites.size()) {
			int other = mySortedSprites.elementAt(index).myPhysicalSprite.getLogicalZ();
			if (other > z || (other == z && !zDirectionUp)) {
				break;
			}
			index++;
		}
		mySortedSprites.insertElementAt(sprite, index);
	}

	public void setWorldPositionX(int x) {
		WorldPositionX = x;
	}

	public void setWorldPositionY(int y) {
		WorldPositionY = y;
	}

	public void setWorldVelocityX(int velocity) {
		myWorldVelocityX = velocity;
	}

	public void setWorldVelocityY(int velocity) {
		myWorldVelocityY = velocity;
	}

	/**
	 * The camera follows the sprite so that it stays inside the tracked rectangle
	 * (TrackedInstancePosition*, logical screen units); limitShift keeps the world position
	 * inside the room.
	 */
	public void setRelativeSprite(BasicSprite sprite, boolean limitShift) {
		myRelativeSprite = sprite;
		myLimitShift = limitShift;
	}

	public TiledBackground getBackground() {
		return myBackground;
	}

	/** The room's background, drawn under the sprites; it follows the world position. */
	public void setBackground(TiledBackground background) {
		myBackground = background;
	}

	public void addToRemoveQueue(int uid) {
		myRemoveQueue.addElement(uid);
	}

	public void addToDestroyedEventQueue(int uid) {
		myDestroyedEventQueue.addElement(uid);
	}

	/** A running animation is restarted only when allowRestart is set. */
	public void setAnimation(BasicSprite sprite, int animation, boolean runOnce, boolean allowRestart) {
		MovableSprite movable = sprite.myPhysicalSprite.myMovableSprite;
		if (movable == null || (!allowRestart && movable.getCurrentAnimation() == animation)) {
			return;
		}
		if (runOnce) {
			movable.setAnimationRunOnce(animation, true);
		} else {
			movable.setAnimation(animation);
		}
	}

	public void update(long time, int roomLogicalWidth, int roomLogicalHeight) {
		WorldPositionX += (int) (myWorldVelocityX * time / 1000);
		WorldPositionY += (int) (myWorldVelocityY * time / 1000);
		followRelativeSprite(roomLogicalWidth, roomLogicalHeight);
		if (myBackground != null) {
			myBackground.update(time);
		}
		for (int i = 0; i < mySortedSprites.size(); i++) {
			mySortedSprites.elementAt(i).update(time);
		}
		for (int i = 0; i < myRemoveQueue.ItemCount; i++) {
			BasicSprite sprite = (BasicSprite) mySprites.remove(myRemoveQueue.elementAt(i));
			if (sprite != null) {
				mySortedSprites.remove(sprite);
				if (sprite == myRelativeSprite) {
					myRelativeSprite = null;
				}
				sprite.dispose();
			}
		}
		myRemoveQueue.removeAllElements();
	}

	private void followRelativeSprite(int roomLogicalWidth, int roomLogicalHeight) {
		if (myRelativeSprite == null) {
			return;
		}
		int x = myRelativeSprite.myPhysicalSprite.getLogicalX() - WorldPositionX;
		int y = myRelativeSprite.myPhysicalSprite.getLogicalY() - WorldPositionY;
		if (x < TrackedInstancePositionX) {
			WorldPositionX -= TrackedInstancePositionX - x;
		} else if (x > TrackedInstancePositionX + TrackedInstancePositionWidth) {
			WorldPositionX += x - (TrackedInstancePositionX + TrackedInstancePositionWidth);
		}
		if (y < TrackedInstancePositionY) {
			WorldPositionY -= TrackedInstancePositionY - y;
		} else if (y > TrackedInstancePositionY + TrackedInstancePositionHeight) {
			WorldPositionY += y - (TrackedInstancePositionY + TrackedInstancePositionHeight);
		}
		if (myLimitShift) {
			WorldPositionX = Math.max(0, Math.min(WorldPositionX, roomLogicalWidth - Defines.LOGICAL_WIDTH));
			WorldPositionY = Math.max(0, Math.min(WorldPositionY, roomLogicalHeight - Defines.LOGICAL_HEIGHT));
		}
	}

	public void paint(GraphicsEx g) {
		if (myBackground != null) {
			myBackground.getTiledLayer().paint(g);
		}
		for (int i = 0; i < mySortedSprites.size(); i++) {
			BasicSprite sprite = mySortedSprites.elementAt(i);
			sprite.myPhysicalSprite.snapToPhysicalGrid();
			sprite.paint(g);
		}
	}

	/** Removes every sprite, as when the room changes. */
	public void clear() {
		for (int i = 0; i < mySortedSprites.size(); i++) {
			mySortedSprites.elementAt(i).dispose();
		}
		mySortedSprites.removeAllElements();
		mySprites.clear();
		myRemoveQueue.removeAllElements();
		myDestroyedEventQueue.removeAllElements();
		myRelativeSprite = null;
		if (myBackground != null) {
			myBackground.dispose();
		}
		myBackground = null;
	}
}
