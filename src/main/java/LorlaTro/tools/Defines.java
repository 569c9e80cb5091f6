package LorlaTro.tools;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;

import platforms.Android.GraphicsEx;

/**
 * Game-wide flags and the conversions between the three coordinate systems: logical units (the
 * 240x400 screen, fixed-point scaled by 2880), internal pixels (the chosen internal resolution)
 * and screen pixels (internal pixels shifted by the screen drawing offset).
 */
public final class Defines {

	public static final int PRECISION = 2880;
	public static final int LOGICAL_WIDTH = 240 * PRECISION;
	public static final int LOGICAL_HEIGHT = 400 * PRECISION;

	/** Results of screenToInternal and internalToScreen, read before the next conversion. */
	public static final int[] TransformedCoords = new int[6];

	/** Fixed-point flags (2880 = set) that LorlaTro_2 sets from the console check. */
	public static int isDalrodexCompatible = 0;
	public static int isDalrodexInstalled = 0;
	public static int hasWallet = 0;

	public static GraphicsEx TargetGraphics;
	public static boolean KeysEnabled = true;
	public static boolean showHighScores = true;

	private Defines() {
	}

	/** Screen pixels to internal pixels: x, y lose the drawing offset; sizes stay. */
	public static void screenToInternal(int x, int y, int width, int height) {
		TransformedCoords[0] = x - BasicCanvas.ScreenDrawingOffsetX;
		TransformedCoords[1] = y - BasicCanvas.ScreenDrawingOffsetY;
		TransformedCoords[2] = width;
		TransformedCoords[3] = height;
	}

	/** Internal pixels to screen pixels: x, y gain the drawing offset; the four sizes stay. */
	public static void internalToScreen(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		TransformedCoords[0] = x + BasicCanvas.ScreenDrawingOffsetX;
		TransformedCoords[1] = y + BasicCanvas.ScreenDrawingOffsetY;
		TransformedCoords[2] = width;
		TransformedCoords[3] = height;
		TransformedCoords[4] = arcWidth;
		TransformedCoords[5] = arcHeight;
	}

	/**
	 * A position is floored, so neighbouring positions keep their order; a size is rounded up, so
	 * nothing of positive size vanishes.
	 */
	public static int logicalToInternalX(int value, boolean isSize) {
		return scale(value, AbstractCanvas.InternalWidth, LOGICAL_WIDTH, isSize);
	}

	public static int logicalToInternalY(int value, boolean isSize) {
		return scale(value, AbstractCanvas.InternalHeight, LOGICAL_HEIGHT, isSize);
	}

	public static int internalToLogicalX(int value) {
		return (int) ((long) value * LOGICAL_WIDTH / AbstractCanvas.InternalWidth);
	}

	public static int internalToLogicalY(int value) {
		return (int) ((long) value * LOGICAL_HEIGHT / AbstractCanvas.InternalHeight);
	}

	public static int unPrecise(long value) {
		return (int) (value / PRECISION);
	}

	private static int scale(int value, int internal, int logical, boolean isSize) {
		long product = (long) value * internal;
		if (isSize) {
			return (int) -Math.floorDiv(-product, (long) logical);
		}
		return (int) Math.floorDiv(product, (long) logical);
	}
}
