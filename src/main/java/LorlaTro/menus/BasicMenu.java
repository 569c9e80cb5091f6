package LorlaTro.menus;

import LorlaTro.AbstractCanvas;

import java.util.Vector;

import platforms.Android.GraphicsEx;
import platforms.base.GraphicFont;

/**
 * A screen holding a column of menu items. The column is placed in the child area by the vertical
 * anchor (GraphicFont.TOP, VCENTER or BOTTOM); UP and DOWN move the hover over the selectable
 * items, OK chooses the hovered one, and a touch chooses the item it is released on. Items span
 * the menu's width and place their text by their own layout, so the horizontal anchor has no
 * further effect.
 */
public class BasicMenu extends BasicScreen {

	/** The room whose background the in-game menu shows at the current internal size. */
	public static int InGameMenuBgRoomNumber;

	private final Vector<MenuItem> myItems = new Vector<MenuItem>();
	private final int myVerticalAnchor;
	private int myHoveredIndex = -1;
	private int myPressedIndex = -1;

	public BasicMenu(int x, int y, int width, int height, int verticalAnchor, int horizontalAnchor, int type,
			AbstractCanvas canvas, GraphicFont font) {
		super(x, y, width, height, type, canvas, font);
		myVerticalAnchor = verticalAnchor;
	}

	public void appendItem(MenuItem item) {
		myItems.addElement(item);
		if (myHoveredIndex == -1 && item.isSelectable()) {
			setHovered(myItems.size() - 1);
		}
	}

	public int size() {
		return myItems.size();
	}

	public MenuItem getItem(int index) {
		return myItems.elementAt(index);
	}

	private void setHovered(int index) {
		if (myHoveredIndex != -1) {
			myItems.elementAt(myHoveredIndex).onHoverEnded();
		}
		myHoveredIndex = index;
		if (index != -1) {
			myItems.elementAt(index).onHover();
		}
	}

	private int getItemsHeight() {
		int height = 0;
		for (int i = 0; i < myItems.size(); i++) {
			height += myItems.elementAt(i).getHeight(getWidth());
		}
		return height;
	}

	private int getItemsY() {
		int free = getHeightForChild() - getItemsHeight();
		if ((myVerticalAnchor & GraphicFont.VCENTER) != 0) {
			return getYForChild() + free / 2;
		}
		if ((myVerticalAnchor & GraphicFont.BOTTOM) != 0) {
			return getYForChild() + free;
		}
		return getYForChild();
	}

	/** The index of the item at y, or -1. */
	private int itemAt(int y) {
		int itemY = getItemsY();
		for (int i = 0; i < myItems.size(); i++) {
			int height = myItems.elementAt(i).getHeight(getWidth());
			if (y >= itemY && y < itemY + height) {
				return i;
			}
			itemY += height;
		}
		return -1;
	}

	public void paint(GraphicsEx g) {
		super.paint(g);
		int y = getItemsY();
		for (int i = 0; i < myItems.size(); i++) {
			MenuItem item = myItems.elementAt(i);
			item.paint(g, getX(), y, getWidth());
			y += item.getHeight(getWidth());
		}
	}

	protected void handleKeyState(int keyState) {
		if ((keyState & 2) != 0) {
			moveHover(-1);
		} else if ((keyState & 0x40) != 0) {
			moveHover(1);
		} else if (myHoveredIndex != -1) {
			myItems.elementAt(myHoveredIndex).handleClick(keyState);
		}
	}

	/** Steps to the next selectable item, wrapping around. */
	private void moveHover(int step) {
		int count = myItems.size();
		for (int i = 1; i <= count; i++) {
			int index = ((myHoveredIndex + step * i) % count + count) % count;
			if (myItems.elementAt(index).isSelectable()) {
				setHovered(index);
				return;
			}
		}
	}

	protected void handlePointerState(int x, int y, boolean isRelease) {
		int index = itemAt(y);
		if (index != -1 && !myItems.elementAt(index).isSelectable()) {
			index = -1;
		}
		if (!isRelease) {
			myPressedIndex = index;
			if (index != -1) {
				setHovered(index);
			}
		} else {
			if (index != -1 && index == myPressedIndex) {
				myItems.elementAt(index).handlePointerEvent();
			}
			myPressedIndex = -1;
		}
	}
}
