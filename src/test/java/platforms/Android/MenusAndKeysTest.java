package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static platforms.Android.Player.choose;
import static platforms.Android.Player.key;
import static platforms.Android.Player.tapCommand;
import static platforms.Android.Player.top;

import LorlaTro.BasicCanvas;
import LorlaTro.menus.BasicMenu;

import android.os.Process;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/** The main menu, the in-game menu and the keys, as a player uses them. */
@RunWith(RobolectricTestRunner.class)
public class MenusAndKeysTest {

	@Test
	public void mainMenuOpensScreensInGameMenuFollowsKeysAndBackExits() throws Exception {
		Player.start();
		BasicCanvas canvas = BasicCanvas.getInstance();
		BasicMenu main = canvas.getMainMenu();
		// Play, High scores, Titles, Exit; touches reach the items, Back and the soft keys leave the screens
		choose(main, 1);
		assertEquals(6, top().getType());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(canvas.isDefaultMainMenuVisible());
		choose(main, 2);
		assertEquals(7, top().getType());
		tapCommand(top(), false);
		assertTrue(canvas.isDefaultMainMenuVisible());

		// Play starts the first room; MENU and Back show and hide the in-game menu
		choose(main, 0);
		assertNull(top());
		assertEquals(BasicCanvas.FIRST_LEVEL, canvas.myCurrentLevel);
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(canvas.isIngameMenuVisible());
		key(KeyEvent.KEYCODE_MENU);
		assertNull(top());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(canvas.isIngameMenuVisible());
		key(KeyEvent.KEYCODE_BACK);
		assertNull(top());
		key(KeyEvent.KEYCODE_BACK);
		choose(canvas.getInGameMenu(), 2);
		assertTrue(canvas.isDefaultMainMenuVisible());
		assertEquals(-1, canvas.myCurrentLevel);

		// Back on the main menu leaves the game: wake lock released, process ended
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
