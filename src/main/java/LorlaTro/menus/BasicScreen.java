package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.tools.Command;
import LorlaTro.tools.CommandListener;

import platforms.Android.GraphicsEx;
import platforms.base.GraphicFont;

/**
 * A screen on the canvas's screen stack: a rectangle in internal pixels with an optional fill and
 * a bar at the bottom holding the left and right soft-key commands. The area above the bar is the
 * child area that subclasses draw in.
 */
public class BasicScreen {

	protected GraphicFont myFont;

	private final int myX;
	private final int myY;
	private final int myWidth;
	private final int myHeight;
	private final int myType;
	private final AbstractCanvas myCanvas;
	private Command myLeftCommand;
	private Command myRightCommand;
	private CommandListener myCommandListener;
	private int myFillColor = 0x000000;
	private boolean myShouldFillScreen;

	public BasicScreen(int x, int y, int width, int height, int type, AbstractCanvas canvas, GraphicFont font) {
		myX = x;
		myY = y;
		myWidth = width;
		myHeight = height;
		myType = type;
		myCanvas = canvas;
		myFont = font;
	}

	public int getX() {
		return myX;
	}

	public int getY() {
		return myY;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	/** The kind of screen; BasicCanvas tells its own menus by it. */
	public int getType() {
		return myType;
	}

	public AbstractCanvas getCanvas() {
		return myCanvas;
	}

	/** A screen is shown while it is on the canvas's screen stack. */
	public boolean isVisible() {
		return true;
	}

	/** The soft-key bar is one font line high, and only there when a command is set. */
	protected int getCommandBarHeight() {
		return (myLeftCommand != null || myRightCommand != null) ? myFont.getHeight() : 0;
	}

	public int getYForChild() {
		return myY;
	}

	public int getHeightForChild() {
		return myHeight - getCommandBarHeight();
	}

	public void setLeftCommand(Command command) {
		myLeftCommand = command;
	}

	public void setRightCommand(Command command) {
		myRightCommand = command;
	}

	public void setCommandListener(CommandListener listener) {
		myCommandListener = listener;
	}

	public void setFillColor(int color) {
		myFillColor = color;
	}

	public void setShouldFillScreen(boolean shouldFill) {
		myShouldFillScreen = shouldFill;
	}

	/** Hands the command to the listener, as if its soft key had been pressed. */
	public void triggerCommand(Command command) {
		if (command != null && myCommandListener != null) {
			myCommandListener.commandAction(command, this);
		}
	}

	/** The first of the two soft-key commands that has the type (2 BACK, 7 EXIT, ...). */
	public Command getCommandOfType(int commandType) {
		if (myLeftCommand != null && myLeftCommand.getCommandType() == commandType) {
			return myLeftCommand;
		}
		if (myRightCommand != null && myRightCommand.getCommandType() == commandType) {
			return myRightCommand;
		}
		return null;
	}

	public void paint(GraphicsEx g) {
		if (myShouldFillScreen) {
			g.setColor(myFillColor);
			g.fillRect(myX, myY, myWidth, myHeight);
		}
		int barHeight = getCommandBarHeight();
		if (barHeight > 0) {
			int barY = myY + myHeight - barHeight;
			if (myLeftCommand != null) {
				myFont.draw(g, myLeftCommand.getLabel(), myX + 2, barY, GraphicFont.LEFT | GraphicFont.TOP);
			}
			if (myRightCommand != null) {
				myFont.draw(g, myRightCommand.getLabel(), myX + myWidth - 2, barY, GraphicFont.RIGHT | GraphicFont.TOP);
			}
		}
	}

	public void doLogic(long timeElapsed) {
	}

	public void handleKey(int keyState) {
		handleKeyState(keyState);
	}

	/**
	 * A release on the soft-key bar triggers the command of that half; anything else goes to
	 * handlePointerState.
	 */
	public void handlePointer(int x, int y, boolean isRelease) {
		int barHeight = getCommandBarHeight();
		if (barHeight > 0 && y >= myY + myHeight - barHeight && y < myY + myHeight) {
			if (isRelease) {
				triggerCommand(x < myX + myWidth / 2 ? myLeftCommand : myRightCommand);
			}
			return;
		}
		handlePointerState(x, y, isRelease);
	}

	protected void handleKeyState(int keyState) {
	}

	protected void handlePointerState(int x, int y, boolean isRelease) {
	}
}
