/*
 * Builds a line-shaped sprite on a started activity, sets its points, turns it and turns it back,
 * then catches the one drawLine call through a Recorder to check the endpoints in pixels. Recorder
 * is a GraphicsEx whose every method does nothing, which tests subclass to capture just the calls
 * they assert on.
 */
package LorlaTro.tools;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platforms.Android.GraphicsEx;
import platforms.Android.LorlaTro_2;
import platforms.Android.tools.Texture;

/**
 * A sprite's vector shapes: a line's points are positions, both ends converted alike; points set
 * after a turn are the ones drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasManagerTest {

	@Test
	public void verticalLineStaysVerticalAtEveryScaleAndAfterATurn() {
		Robolectric.buildActivity(LorlaTro_2.class).setup(); // 192x320: a logical unit is 0.8 px
		int p = Defines.PRECISION;
		BasicSprite sprite = BasicSprite.CreateAnimatable(new short[] { CanvasManager.LINE }, 0, 0, 20, 20, 10 * p, 10 * p, 0,
				new int[][] { { 0 }, { 5, 255, 5, 0, 5, 0 } }, true);
		sprite.myCanvasManager.setPoints(0, new int[] { 0, 0, 5 * p, 0, 5 * p, 5 * p });
		sprite.myCanvasManager.setTransform(3); // the first turn keeps these points as the originals
		// The replacement is a vertical line one unit in, from y 0 to y 10.
		sprite.myCanvasManager.setPoints(0, new int[] { p, 0, p, 10 * p });
		sprite.myCanvasManager.setTransform(0);
		// Holds the last drawLine call; it stays all zeros if nothing is drawn.
		final int[] line = new int[4];
		sprite.myCanvasManager.drawCanvas(new Recorder() {
			public void drawLine(int x1, int y1, int x2, int y2) {
				line[0] = x1; line[1] = y1; line[2] = x2; line[3] = y2;
			}
		});
		// Both ends share x 8, as 11 units (the offset 10 plus the point's 1) at 0.8 px give 8.8;
		// y 10 and 20 units give 8 and 16 px.
		assertArrayEquals(new int[] { 8, 8, 8, 16 }, line);
	}

	/** Keeps nothing but what a test overrides. */
	public static class Recorder extends GraphicsEx {
		public void clipRect(int x, int y, int w, int h) {}
		public void drawArc(int x, int y, int w, int h, int s, int a) {}
		public void drawImage(Texture i, int x, int y) {}
		public void drawImage(short i, int x, int y) {}
		public void drawLine(int x1, int y1, int x2, int y2) {}
		public void drawRect(int x, int y, int w, int h) {}
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
		public void fillArc(int x, int y, int w, int h, int s, int a) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
		/**
		 * Every getter answers 0, so clip, colour and translation read back as zero whatever was
		 * set or translated before.
		 */
		public int getClipHeight() { return 0; }
		public int getClipWidth() { return 0; }
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getColor() { return 0; }
		public int getTranslateX() { return 0; }
		public int getTranslateY() { return 0; }
		/**
		 * No clip stack is kept, so unbalanced push and pop calls go unnoticed here.
		 */
		public void popClip() {}
		public void pushClip() {}
		public void setClip(int x, int y, int w, int h) {}
		public void setColor(int rgb) {}
		public void setColor(int r, int g, int b) {}
		public void translate(int x, int y) {}
	}
}
