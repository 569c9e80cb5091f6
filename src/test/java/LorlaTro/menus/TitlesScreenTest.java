package LorlaTro.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static platforms.Android.Player.choose;
import static platforms.Android.Player.field;
import static platforms.Android.Player.key;
import static platforms.Android.Player.tapCommand;
import static platforms.Android.Player.top;
import static platforms.Android.Player.touch;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platforms.Android.Player;
import platforms.base.GraphicFont;

/** G4: the titles roll by themselves and follow a drag; a paged list follows the keys. */
@RunWith(RobolectricTestRunner.class)
public class TitlesScreenTest {

	@Test
	public void titlesRollFollowDragAndWrapThenBackReturns() throws Exception {
		Player.start();
		choose(BasicCanvas.getInstance().getMainMenu(), 2);
		TitlesScreen titles = (TitlesScreen) top();
		int start = y(titles);
		Player.run(1000);
		int rolled = start - y(titles);
		assertTrue("rolled " + rolled, rolled > 0 && rolled <= 30); // 20 a second; fewer on a slow machine
		drag(200, 150);
		assertTrue(y(titles) <= start - rolled - 50);
		// once the last line has left the top, the titles roll in again from the bottom
		drag(300, 0);
		assertTrue(y(titles) > AbstractCanvas.InternalHeight / 2);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(BasicCanvas.getInstance().isDefaultMainMenuVisible());
	}

	@Test
	public void pagedListTurnsPagesByKeysAndStopsAtItsEnds() throws Exception {
		Player.start();
		String[] lines = new String[60];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = i % 10 == 0 ? "A line long enough to wrap on the narrowest of the screens the game has" : "Line " + i;
		}
		BasicCanvas canvas = BasicCanvas.getInstance();
		TitlesScreen list = new TitlesScreen(0, 0, AbstractCanvas.InternalWidth, AbstractCanvas.InternalHeight, lines,
				canvas, GraphicFont.Fonts[0], false);
		canvas.pushScreen(list);
		int box = (Integer) field(list, "myTextBoxHeight");
		int text = (Integer) field(list, "myTextHeight");
		assertTrue(text > 60 * GraphicFont.Fonts[0].getHeight());
		int pages = (Integer) field(list, "myNumberOfPages");
		assertEquals((text + box - 1) / box, pages);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(2, field(list, "myCurrentPage"));
		assertEquals(-box, y(list));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, y(list));
		for (int i = 0; i <= pages; i++) {
			key(KeyEvent.KEYCODE_DPAD_UP);
		}
		assertEquals(box - text, y(list));
		Player.run(200); // drawn with the marker of text above the box
		assertTrue(canvas.isRunning());
		drag(100, 150);
		assertEquals(box - text + 50, y(list));
		tapCommand(list, false);
		assertTrue(canvas.isDefaultMainMenuVisible());
	}

	private static int y(TitlesScreen screen) throws Exception {
		return (Integer) field(screen, "myImageY");
	}

	private static void drag(int fromY, int toY) {
		touch(MotionEvent.ACTION_DOWN, 50, fromY);
		touch(MotionEvent.ACTION_MOVE, 50, toY);
		touch(MotionEvent.ACTION_UP, 50, toY);
	}
}
