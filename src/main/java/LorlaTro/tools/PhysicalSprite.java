package LorlaTro.tools;

import LorlaTro.GameManager;

import platforms.Android.GraphicsEx;
import platforms.Android.MovableSprite;
import platforms.base.ResourceManager;

/**
 * The body of a sprite: logical position, size and z, velocity, acceleration (logical units per
 * second, and per second squared), transform, visibility and path movement. Its animation, when it
 * has one, is a MovableSprite drawn at the internal position.
 */
public class PhysicalSprite extends MovableObject implements ResourceManager.IPoolable {

	public MovableSprite myMovableSprite;
	/** The sprite's vector shapes, turned with it; null when it has none. */
	public CanvasManager myCanvasManager;

	private int myX;
	private int myY;
	private int myLogicalZ;
	private int myAccelerationX;
	private int myAccelerationY;
	private int myTransform;
	private boolean myIsVisible;

	private int[] myPath;
	private int myPathSpeed;
	private int myPathVertex;
	private int myPathLoopsLeft;
	private boolean myPathStopAtVertex;

	public PhysicalSprite() {
		super(true);
	}

	public void resetToNew() {
		myMovableSprite = null;
		myCanvasManager = null;
		myLogicalX = myLogicalY = myLogicalWidth = myLogicalHeight = 0;
		myVelocityX = myVelocityY = 0;
		myX = myY = myLogicalZ = 0;
		myAccelerationX = myAccelerationY = 0;
		myTransform = 0;
		myIsVisible = true;
		myPath = null;
	}

	public void initPhysicalSprite(MovableSprite movableSprite, int logicalWidth, int logicalHeight, int x, int y, int z,
			boolean isInWorld) {
		myMovableSprite = movableSprite;
		myIsInWorld = isInWorld;
		initWidthHeight(logicalWidth, logicalHeight);
		myLogicalZ = z;
		setPositionPrecise(x, y);
	}

	@Override
	public void snapToPhysicalGrid() {
		int x = myLogicalX;
		int y = myLogicalY;
		if (myIsInWorld) {
			x -= GameManager.WorldPositionX;
			y -= GameManager.WorldPositionY;
		}
		myX = Defines.logicalToInternalX(x, false);
		myY = Defines.logicalToInternalY(y, false);
		if (myMovableSprite != null) {
			myMovableSprite.setPosition(myX, myY);
		}
	}

	public int getX() {
		return myX;
	}

	public int getY() {
		return myY;
	}

	public int getWidth() {
		return Defines.logicalToInternalX(getLogicalWidth(), true);
	}

	public int getHeight() {
		return Defines.logicalToInternalY(getLogicalHeight(), true);
	}

	/** On-side transforms swap the logical width and height. */
	@Override
	public int getLogicalWidth() {
		return CanvasManager.isOnSide(myTransform) ? myLogicalHeight : myLogicalWidth;
	}

	@Override
	public int getLogicalHeight() {
		return CanvasManager.isOnSide(myTransform) ? myLogicalWidth : myLogicalHeight;
	}

	public int getLogicalZ() {
		return myLogicalZ;
	}

	public void setLogicalZ(int z) {
		myLogicalZ = z;
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public void setVisibility(boolean visibility) {
		myIsVisible = visibility;
	}

	public void setVelocity(int velocityX, int velocityY) {
		myVelocityX = velocityX;
		myVelocityY = velocityY;
	}

	public void setAccelerationX(int accelerationX) {
		myAccelerationX = accelerationX;
	}

	public void setAccelerationY(int accelerationY) {
		myAccelerationY = accelerationY;
	}

	public void setAcceleration(int accelerationX, int accelerationY) {
		myAccelerationX = accelerationX;
		myAccelerationY = accelerationY;
	}

	/** Adds length to the speed, keeping the direction of movement. */
	public void increaseSpeed(int length) {
		double speed = Math.hypot(myVelocityX, myVelocityY);
		if (speed == 0) {
			return;
		}
		double factor = (speed + length) / speed;
		setVelocity((int) (myVelocityX * factor), (int) (myVelocityY * factor));
	}

	public int getTransform() {
		return myTransform;
	}

	public void setTransform(int transform) {
		if (myCanvasManager != null) {
			myCanvasManager.setTransform(transform); // before myTransform: the first turn pivots on the unturned centre
		}
		myTransform = transform;
		if (myMovableSprite != null) {
			myMovableSprite.setTransform(transform);
		}
	}

	/**
	 * Moves through the path's (x, y) vertices at speed logical units per second, amount times
	 * over (0 or less: without end). With shouldStopAtVertex the movement ends at the last vertex
	 * instead of turning back to the first.
	 */
	public void startMovingInPath(int[] path, int speed, int amount, int unitType, boolean shouldStopAtVertex) {
		if (path == null || path.length < 2) {
			return;
		}
		myPath = path;
		myPathSpeed = speed;
		myPathVertex = 0;
		myPathLoopsLeft = amount;
		myPathStopAtVertex = shouldStopAtVertex;
	}

	public void stopMovingInPath() {
		myPath = null;
	}

	@Override
	public void update(long time) {
		if (myPath != null) {
			moveInPath(time);
			return;
		}
		myVelocityX += (int) (myAccelerationX * time / 1000);
		myVelocityY += (int) (myAccelerationY * time / 1000);
		super.update(time);
	}

	private void moveInPath(long time) {
		long distance = myPathSpeed * time / 1000;
		while (myPath != null && distance > 0) {
			int targetX = myPath[myPathVertex * 2];
			int targetY = myPath[myPathVertex * 2 + 1];
			long dx = targetX - myLogicalX;
			long dy = targetY - myLogicalY;
			double left = Math.hypot(dx, dy);
			if (left > distance) {
				movePrecise((int) (dx * distance / left), (int) (dy * distance / left));
				return;
			}
			setPositionPrecise(targetX, targetY);
			distance -= (long) left;
			myPathVertex++;
			if (myPathVertex * 2 + 1 >= myPath.length) {
				myPathVertex = 0;
				if (myPathStopAtVertex || (myPathLoopsLeft > 0 && --myPathLoopsLeft == 0)) {
					myPath = null;
				}
			}
		}
	}

	public void paint(GraphicsEx g) {
		if (myIsVisible && myMovableSprite != null) {
			myMovableSprite.paint(g);
		}
	}

	public static int mirror(int transform) {
		return transform ^ 2;
	}

	/** Adds quarter turns, counted as CanvasManager.getNumRotations counts them. */
	public static int rotateClockwise(int transform, int quarterTurns) {
		int turns = (CanvasManager.getNumRotations(transform) + quarterTurns) & 3;
		final int[] plain = { MovableSprite.TRANS_NONE, MovableSprite.TRANS_ROT90, MovableSprite.TRANS_ROT180, MovableSprite.TRANS_ROT270 };
		final int[] mirrored = { MovableSprite.TRANS_MIRROR, MovableSprite.TRANS_MIRROR_ROT90, MovableSprite.TRANS_MIRROR_ROT180, MovableSprite.TRANS_MIRROR_ROT270 };
		return CanvasManager.isMirrored(transform) ? mirrored[turns] : plain[turns];
	}
}
