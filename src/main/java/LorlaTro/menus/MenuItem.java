/*
 * A menu entry holding a label, an alignment and a hover flag, painted into a row of given width
 * by its owning menu. Selectable entries reserve room at both sides for hover markers. When an
 * inverse font is in use, hovering draws a filled bar and the inverse font instead of markers. Key
 * and pointer input is forwarded to an optional IMenuItemListener.
 */
package LorlaTro.menus;

import platforms.Android.GraphicsEx;
import platforms.base.GraphicFont;
import platforms.base.ResourceManager;

public class MenuItem {

	/**
	 * Token to denote the text be aligned/drawn 
	 * at the left
	 */
	public static final int LAYOUT_LEFT = 0;

	/**
	 * Token to denote the text be aligned/drawn 
	 * at the right
	 */
	public static final int LAYOUT_RIGHT = 1;

	/**
	 * Token to denote the text be aligned/drawn 
	 * at the center
	 */
	public static final int LAYOUT_CENTER = 2;
	
	private IMenuItemListener myListener;
	private String myLabel;
	private int myLayout;
	private int myHeight;
	private int myWidth;
	private boolean myIsHovered;
	private boolean myIsSelectable;

	private GraphicFont myFont;
	protected GraphicFont myFontInverse;
	
	private boolean myUseFontInversing;

	public MenuItem(String label, int layout, GraphicFont font, GraphicFont fontInverse) {
		this(label, layout, true, font, fontInverse);
	}

	public MenuItem(String label, int layout, boolean isSelectable, GraphicFont font) {
		this(label, layout, isSelectable, font, null);
	}

	/**
	 * Rejects any layout outside the three constants. Inverse-font hovering starts enabled only
	 * when an inverse font is given.
	 */
	public MenuItem(String label, int layout, boolean isSelectable, GraphicFont font, GraphicFont fontInverse) {
		myIsHovered = false;

		if (layout != LAYOUT_CENTER && layout != LAYOUT_LEFT && layout != LAYOUT_RIGHT) {
			throw new IllegalArgumentException(ResourceManager.Strings[336]);
		}
		
		setLabel(label);
		setLayout(layout);
		myIsSelectable = isSelectable;

		myFont = font;
		myFontInverse = fontInverse;
		
		myUseFontInversing = (fontInverse == null) ? false : true;

	}
	
	/**
	 * Cannot turn inversing on without an inverse font.
	 */
	public void setUseFontInversing(boolean useFontInversing) {
		myUseFontInversing = useFontInversing && myFontInverse != null;
	}

	private void setLabel(String myLabel) {
		this.myLabel = myLabel;
	}

	public String getLabel() {
		return myLabel;
	}

	public void setLayout(int myLayout) {
		this.myLayout = myLayout;
	}

	public int getLayout() {
		return myLayout;
	}

	/**
	 * Marker sizes follow the font height: at 16 pixels each marker is 8 by 4 with a 2-pixel gap.
	 * A selectable entry therefore loses (2*2+8)*2 = 24 pixels of text width, 12 on each side. The
	 * drawing colour is restored at the end.
	 */
	public void paint(GraphicsEx g, int x, int y, int width) {

		GraphicFont currentFont;

		/*
		 *  If inversing is true and is hovered, use myFontInverse (font with inverse colors),
		 *  Otherwise, use default color (font)
		 */
		currentFont = ((isSelectable()) && (myUseFontInversing) && (isHovered())) ? myFontInverse : myFont;

		/**
		 *  The marker boxes beside a hovered option are sized relative to the font height.
		 */
		
		int colorBackup = g.getColor();

		int rectWidth = currentFont.getHeight() / 2;
		int rectHeight = currentFont.getHeight() / 4;
		int rectGap = currentFont.getHeight() / 8;
		int maxTextWidth;
		int selectableGap;
		
		if (isSelectable()) {
			maxTextWidth = (width - ((rectGap*2+rectWidth)*2)); // leave room for a marker box and its gaps on both sides
			selectableGap = (width - (maxTextWidth)) / 2;
		} else {
			maxTextWidth = width;
			selectableGap = 0;
		}

		int textWidth =  currentFont.stringWidth(getDisplayedLabel(), 0, maxTextWidth);
		
		int itemHeight = getHeight(width);

		// The bar is inset by a fortieth of the width on each side.
		if (myIsHovered && myUseFontInversing) {
			g.setColor(GraphicFont.menuColor);
			g.fillRect(x + width/40, y, width-(width/20), itemHeight);
		}

		
		int alignment;


		// Besides drawing, each case moves x to where the text starts, so the markers drawn below
		// sit just left and right of the text.
		switch (getLayout()) {
		case LAYOUT_LEFT:
			x += selectableGap;
			alignment = GraphicFont.ALIGN_LEFT;
			currentFont.draw(g, getDisplayedLabel(), x, y, maxTextWidth, 1000, alignment, true);
			break;
		case LAYOUT_RIGHT:
			alignment = GraphicFont.ALIGN_RIGHT;
			currentFont.draw(g, getDisplayedLabel(), x + selectableGap, y, maxTextWidth, 1000, alignment, true);
			x = x + width - textWidth - selectableGap;
			break;
		case LAYOUT_CENTER:
			alignment = GraphicFont.ALIGN_CENTER;
			currentFont.draw(g, getDisplayedLabel(), x + selectableGap, y, maxTextWidth, 1000, alignment, true);
			x += (width-textWidth)/2;
			break;
		}
		

		if (myIsHovered && !myUseFontInversing) {
			g.setColor(GraphicFont.menuColor);
			g.fillRect(x - rectGap - rectWidth, y + ((itemHeight - rectHeight) / 2), rectWidth, rectHeight);
			g.fillRect(x + textWidth + rectGap, y + ((itemHeight - rectHeight) / 2), rectWidth, rectHeight);
		}
		
		g.setColor(colorBackup);
	}

	public void onHover() {
		myIsHovered = true;
	}

	public void onHoverEnded() {
		myIsHovered = false;
	}

	/**
	 * paint and getHeight both measure this text, so a subclass can override it to show something
	 * other than the label.
	 */
	protected String getDisplayedLabel() {
		return getLabel();
	}

	/**
	 * Only the 0x100, 4 and 0x20 key bits reach the listener, which receives the full key state. A
	 * pointer event is reported as the 0x100 bit.
	 */
	public void handleClick(int keyState) {
		if (((keyState & 0x100) != 0) || 
				((keyState & 4) != 0) || 
				((keyState & 0x20) != 0)) {
			if (myListener != null) {
				myListener.handleStateChange(this, keyState);
			}
		}
	}

	public void handlePointerEvent() {
		if (myListener != null) {
			myListener.handleStateChange(this, 0x100);
		}
	}

	/**
	 * Height of the label wrapped to the same text width paint uses, plus one marker gap above and
	 * below; e.g. font height 16 adds 4 pixels. It is measured with the normal font even when the
	 * inverse font paints.
	 */
	public int getHeight(int maxWidth) {

		int rectWidth = myFont.getHeight() / 2;
		int rectGap = myFont.getHeight() / 8;
		
		int maxTextWidth;
		
		if (isSelectable()) {
			maxTextWidth = (maxWidth - ((rectGap*2+rectWidth)*2)); // leave room for a marker box and its gaps on both sides
		} else {
			maxTextWidth = maxWidth;
		}

		return myFont.stringHeight(getDisplayedLabel(), 0, maxTextWidth) + rectGap * 2;

	}

	public boolean isHovered() {
		return myIsHovered;
	}

	public void setButtonListener(IMenuItemListener l) {
		this.myListener = l;
	}
	
	public boolean isSelectable() {
		return myIsSelectable;
	}

}
