/*
 * Drives the game activity through pause and resume under Robolectric. It checks that pausing
 * releases the wake lock, stops the social service, the music and the renderer, and that resuming
 * restores them while keeping the same view, canvas and level, with a new service object.
 */
package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static platforms.Android.Player.key;

import LorlaTro.BasicCanvas;
import LorlaTro.ServiceManager;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import platforms.base.ResourceManager;

/** A pause stops the game, its sounds and its service; the resume carries on the same game. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

	private static final int MUSIC = ResourceManager.ID_SOUND_CATEGORY_MUSIC;

	@Test
	public void pauseStopsGameSoundsAndServiceAndResumeCarriesOnTheSameGame() throws Exception {
		// Each media source reports 60 s with no prepare delay, so the looped music cannot end
		// during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<LorlaTro_2> game = Player.start();
		Player.choose(BasicCanvas.getInstance().getMainMenu(), 0);
		BasicCanvas canvas = BasicCanvas.getInstance();
		// The game's view is the first child of the content frame; the same lookup after resume
		// proves it was not rebuilt.
		Canvas view = (Canvas) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
		// This reference is kept so the test can show that resume makes a new service instead of
		// reusing this one.
		Object service = ServiceManager.getSocialService();
		ResourceManager.playSound(1, MUSIC, true, 0);
		assertTrue(musicPlays());

		game.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(ServiceManager.isStarted());
		assertFalse(musicPlays());
		assertFalse(view.isRendererReady());

		game.resume();
		// The renderer returns asynchronously, so the loop runs until it is ready instead of being
		// asserted at once.
		Player.waitFor(view::isRendererReady);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(ServiceManager.isStarted());
		assertNotNull(ServiceManager.getSocialService());
		assertNotSame(service, ServiceManager.getSocialService());
		assertTrue(musicPlays());
		assertSame(view, ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0));
		assertSame(canvas, BasicCanvas.getInstance());
		assertEquals(BasicCanvas.FIRST_LEVEL, canvas.myCurrentLevel);
		assertEquals(1, ResourceManager.soundQuery(1, MUSIC, true)); // the music went on in its own slot
		ResourceManager.stopAllSounds();
		assertFalse(musicPlays() || ResourceManager.isSound(1, MUSIC, true));
	}

	/**
	 * This reads ResourceManager's private player array by reflection, skips empty slots, and
	 * reports whether any player in any category is playing.
	 */
	private static boolean musicPlays() throws Exception {
		Field players = ResourceManager.class.getDeclaredField("myPlayers");
		players.setAccessible(true);
		for (Object player : (Object[]) players.get(null)) {
			if (player != null && ((MediaPlayer) player).isPlaying()) {
				return true;
			}
		}
		return false;
	}
}
