/*
 * Opens the titles screen from the main menu through the Player helpers, advances time and feeds
 * touch drags, reading the screen's scroll offset by reflection after each step. The second test
 * builds its own TitlesScreen and paints it once with a font that records where each title is
 * drawn, so line spacing can be checked without pixels.
 */
package LorlaTro.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static platforms.Android.Player.choose;
import static platforms.Android.Player.field;
import static platforms.Android.Player.key;
import static platforms.Android.Player.top;
import static platforms.Android.Player.touch;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.CanvasManagerTest;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platforms.Android.GraphicsEx;
import platforms.Android.Player;
import platforms.base.GraphicFont;

/** The titles roll by themselves and follow a drag; a wrapped title takes its wrapped height. */
@RunWith(RobolectricTestRunner.class)
public class TitlesScreenTest {

	@Test
	public void titlesRollFollowDragAndWrapThenBackReturns() throws Exception {
		Player.start();
		choose(BasicCanvas.getInstance().getMainMenu(), 2);
		TitlesScreen titles = (TitlesScreen) top();
		// The offset falls as the titles roll up, so rolled is start minus the later offset and
		// must come out positive.
		int start = y(titles);
		Player.run(1000);
		int rolled = start - y(titles);
		assertTrue("rolled " + rolled, rolled > 0 && rolled <= 30); // 20 a second; fewer on a slow machine
		// A 50-unit drag upward must move the offset at least 50 further on top of what the clock
		// already rolled.
		drag(200, 150);
		assertTrue(y(titles) <= start - rolled - 50);
		// once the last line has left the top, the titles roll in again from the bottom
		drag(300, 0);
		// The bar is half the screen height, so an offset that merely wrapped to just under the
		// top would fail.
		assertTrue(y(titles) > AbstractCanvas.InternalHeight / 2);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(BasicCanvas.getInstance().isDefaultMainMenuVisible());
	}

	@Test
	public void wrappedTitlePushesTheNextOneDown() throws Exception {
		Player.start();
		final Map<String, Integer> ys = new HashMap<String, Integer>();
		// Only the boxed, wrapping draw is overridden and results are keyed by text, so each title
		// here must be distinct.
		GraphicFont font = new GraphicFont((short) 0) {
			public void draw(GraphicsEx g, String text, int x, int y, int w, int h, int alignment, boolean wrap) {
				ys.put(text, y);
			}
		};
		String wide = "A title too wide for one line of the screen, so it wraps";
		int height = font.stringHeight(wide, 0, AbstractCanvas.InternalWidth - 4); // the box leaves room for the scroller
		// If the text fit on one line, the final check would only prove single-line spacing.
		assertTrue(height > font.getHeight());
		new TitlesScreen(0, 0, AbstractCanvas.InternalWidth, AbstractCanvas.InternalHeight, new String[] { wide, "Next" },
				BasicCanvas.getInstance(), font, true).paint(new CanvasManagerTest.Recorder());
		// The next title must start exactly one wrapped height below the wide one, not one font
		// line below.
		assertEquals(ys.get(wide) + height, (int) ys.get("Next"));
	}

	/**
	 * Reads the private myImageY through Player.field by name, so renaming that field breaks these
	 * tests only when they run.
	 */
	private static int y(TitlesScreen screen) throws Exception {
		return (Integer) field(screen, "myImageY");
	}

	/**
	 * One press, one move and one release at x 50, so the screen sees a single move of toY minus
	 * fromY.
	 */
	private static void drag(int fromY, int toY) {
		touch(MotionEvent.ACTION_DOWN, 50, fromY);
		touch(MotionEvent.ACTION_MOVE, 50, toY);
		touch(MotionEvent.ACTION_UP, 50, toY);
	}
}
