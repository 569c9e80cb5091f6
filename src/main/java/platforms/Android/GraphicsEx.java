/*
 * Declares the drawing contract that GLGraphicsEx implements: primitives, images by texture or by
 * id, a clip rectangle with push and pop, and a current colour, all in integer pixel coordinates.
 */
package platforms.Android;

import platforms.Android.tools.Texture;

public abstract class GraphicsEx {

	/**
	 * Surface size in pixels; GLGraphicsEx sets it in onResize and uses Height to flip y for the
	 * scissor box and for texture drawing.
	 */
	public int Width;
	public int Height;
	
	public int DrawOffsetX;
	public int DrawOffsetY;
	
	public abstract void clipRect(int x, int y, int width, int height);
	public abstract void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
	public abstract void drawImage(Texture image, int x, int y);
	public abstract void drawImage(short imageId, int x, int y);
	public abstract void drawLine(int x1, int y1, int x2, int y2);
	public abstract void drawRect(int x, int y, int width, int height);
	public abstract void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
	public abstract void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
	public abstract void fillRect(int x, int y, int width, int height);
	public abstract void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
	public abstract void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
	public abstract int getClipHeight();
	public abstract int getClipWidth();
	public abstract int getClipX();
	public abstract int getClipY();
	public abstract int getColor();
	public abstract int getTranslateX();
	public abstract int getTranslateY();
	/**
	 * pushClip saves the clip and popClip restores it, so calls must come in pairs.
	 */
	public abstract void popClip();
	public abstract void pushClip();
	public abstract void setClip(int x, int y, int width, int height);
	public abstract void setColor(int RGB);
	public abstract void setColor(int red, int green, int blue);
	public abstract void translate(int x, int y);
	
	public static final GraphicsEx createGraphicsFromImage(Texture img){
		return null;
	}
}
