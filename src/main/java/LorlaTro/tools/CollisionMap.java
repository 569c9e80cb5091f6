package LorlaTro.tools;

import platforms.Android.MovableSprite;

/**
 * The opaque pixels of one frame under one transform, for pixel-level collision.
 */
public class CollisionMap {

	private final boolean[] myOpaque;
	private final int myWidth;
	private final int myHeight;

	/**
	 * argb holds w x h pixels of the untransformed frame; a pixel with alpha counts as solid.
	 * Transforms 4 to 7 turn the frame on its side, so width and height swap.
	 */
	public CollisionMap(int[] argb, int w, int h, int transform) {
		boolean onSide = transform >= 4;
		myWidth = onSide ? h : w;
		myHeight = onSide ? w : h;
		myOpaque = new boolean[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if ((argb[y * w + x] >>> 24) == 0) {
					continue;
				}
				int tx, ty;
				switch (transform) {
				case MovableSprite.TRANS_MIRROR_ROT180: tx = x; ty = h - 1 - y; break;
				case MovableSprite.TRANS_MIRROR: tx = w - 1 - x; ty = y; break;
				case MovableSprite.TRANS_ROT180: tx = w - 1 - x; ty = h - 1 - y; break;
				case MovableSprite.TRANS_MIRROR_ROT270: tx = y; ty = x; break;
				case MovableSprite.TRANS_ROT90: tx = h - 1 - y; ty = x; break;
				case MovableSprite.TRANS_ROT270: tx = y; ty = w - 1 - x; break;
				case MovableSprite.TRANS_MIRROR_ROT90: tx = h - 1 - y; ty = w - 1 - x; break;
				default: tx = x; ty = y; break;
				}
				myOpaque[ty * myWidth + tx] = true;
			}
		}
	}

	/** other lies at (dx, dy) relative to this map's top left corner. */
	public boolean collidesWith(CollisionMap other, int dx, int dy) {
		int left = Math.max(0, dx);
		int top = Math.max(0, dy);
		int right = Math.min(myWidth, dx + other.myWidth);
		int bottom = Math.min(myHeight, dy + other.myHeight);
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (myOpaque[y * myWidth + x] && other.myOpaque[(y - dy) * other.myWidth + (x - dx)]) {
					return true;
				}
			}
		}
		return false;
	}
}
