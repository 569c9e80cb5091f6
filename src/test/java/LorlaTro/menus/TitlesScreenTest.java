package LorlaTro.menus;

import static org.junit.Assert.assertTrue;
import static platforms.Android.Player.choose;
import static platforms.Android.Player.field;
import static platforms.Android.Player.key;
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

/** G4: the titles roll by themselves and follow a drag. */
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

	private static int y(TitlesScreen screen) throws Exception {
		return (Integer) field(screen, "myImageY");
	}

	private static void drag(int fromY, int toY) {
		touch(MotionEvent.ACTION_DOWN, 50, fromY);
		touch(MotionEvent.ACTION_MOVE, 50, toY);
		touch(MotionEvent.ACTION_UP, 50, toY);
	}
}
