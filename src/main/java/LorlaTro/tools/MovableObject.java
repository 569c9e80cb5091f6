package LorlaTro.tools;

/**
 * Something placed in logical units (x2880) that moves with a velocity in logical units per
 * second. Subclasses turn the logical position into internal pixels in snapToPhysicalGrid.
 */
public abstract class MovableObject implements IUpdatable {

	protected int myLogicalX;
	protected int myLogicalY;
	protected int myLogicalWidth;
	protected int myLogicalHeight;
	protected int myVelocityX;
	protected int myVelocityY;
	/** Whether the position is given in the world (it scrolls with the world position). */
	protected boolean myIsInWorld;

	protected MovableObject(boolean isInWorld) {
		myIsInWorld = isInWorld;
	}

	protected void initWidthHeight(int logicalWidth, int logicalHeight) {
		myLogicalWidth = logicalWidth;
		myLogicalHeight = logicalHeight;
	}

	public void setVelocityX(int velocityX) {
		myVelocityX = velocityX;
	}

	public void setVelocityY(int velocityY) {
		myVelocityY = velocityY;
	}

	public void setLogicalX(int x) {
		myLogicalX = x;
	}

	public void setLogicalY(int y) {
		myLogicalY = y;
	}

	public int getLogicalX() {
		return myLogicalX;
	}

	public int getLogicalY() {
		return myLogicalY;
	}

	public int getLogicalWidth() {
		return myLogicalWidth;
	}

	public int getLogicalHeight() {
		return myLogicalHeight;
	}

	/** Recomputes the internal pixel position from the logical one. */
	public void snapToPhysicalGrid() {
	}

	public void movePrecise(int dx, int dy) {
		setPositionPrecise(myLogicalX + dx, myLogicalY + dy);
	}

	public void setPositionPrecise(int x, int y) {
		myLogicalX = x;
		myLogicalY = y;
		snapToPhysicalGrid();
	}

	/** Moves by the velocity over the elapsed milliseconds. */
	public void update(long time) {
		movePrecise((int) (myVelocityX * time / 1000), (int) (myVelocityY * time / 1000));
	}

	public abstract int getX();

	public abstract int getY();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract boolean isVisible();
}
