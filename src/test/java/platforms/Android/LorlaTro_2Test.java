package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import LorlaTro.BasicCanvas;
import LorlaTro.ServiceManager;

import android.content.SharedPreferences;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import platforms.Android.tools.GLShape;
import platforms.Android.tools.Texture;

/** The game starts as Android starts it, shows its main menu, and counts its launches. */
@RunWith(RobolectricTestRunner.class)
public class LorlaTro_2Test {

	@Test
	public void startsWithTheLocalServiceAndTheMainMenuAndCountsLaunches() throws Exception {
		ActivityController<LorlaTro_2> first = Robolectric.buildActivity(LorlaTro_2.class).setup();
		GameStart.runLoop(200);
		SharedPreferences installation = RuntimeEnvironment.getApplication().getSharedPreferences("installation", 0);
		assertEquals(2, installation.getInt("installation.launches", 0));
		String uuid = installation.getString("installation.uuid", null);
		assertNotNull(uuid);
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		assertEquals("UA-00000000-1", tracker.getAccountId());
		assertTrue(tracker.getPageViews().contains("/game_lorlatro/activation"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(remoteLog().contains("track:/game_lorlatro/Launches/1"));
		// no console is installed, so LorlaTro_2's own service serves the game
		assertSame(LorlaTro_2.class, ServiceManager.getSocialService().getClass().getEnclosingClass());
		BasicCanvas canvas = BasicCanvas.getInstance();
		assertTrue(canvas.isRunning());
		assertTrue(canvas.isDefaultMainMenuVisible());
		assertEquals(4, canvas.getMainMenu().size());

		// destroying waits for the renderer, which the paused loop must keep serving
		first.pause().stop().destroy();
		Robolectric.buildActivity(LorlaTro_2.class).setup();
		assertEquals(3, installation.getInt("installation.launches", 0));
		assertEquals(uuid, installation.getString("installation.uuid", null));
		assertEquals("gameLaunches=2", tracker.getCustomVar(2));
	}

	/** The renderer draws in the colour, at the place and within the clip it was given. */
	@Test
	public void graphicsKeepColourPlaceAndClip() throws Exception {
		Player.start();
		GLGraphicsEx g = GLGraphicsEx.getInstance();
		Texture image = Texture.loadTexture("images/10.png");
		Map<String, Object[]> gl = new HashMap<String, Object[]>();
		Player.recordGL(gl, () -> {
			g.setColor(255, 0, 0); // as the vector shapes give their colours
			g.fillRect(0, 0, 10, 10);
			assertEquals(1f, (Float) gl.get("glColor4f")[3], 0);
			GLShape shape = GLShape.createRectangle(0, 0, 1, 1, true);
			shape.commitBuffers();
			shape.setColor(0x80ff0000);
			shape.begin();
			shape.draw();
			shape.end();
			assertEquals(128 / 255f, (Float) gl.get("glColor4f")[3], 0);

			g.setClip(0, 0, 100, 100);
			g.pushClip();
			g.setClip(10, 10, 20, 20);
			g.drawImage(image, 4, 6, 12, 14, 5, 5); // the part at 4,6 shows at 12,14
			assertEquals(BasicCanvas.ScreenDrawingOffsetX + 8f, gl.get("glDrawTexfOES")[0]);
			assertEquals(g.Height - BasicCanvas.ScreenDrawingOffsetY - image.Height - 8f, gl.get("glDrawTexfOES")[1]);
			g.popClip();
			assertEquals(100, g.getClipWidth());
			g.translate(10, 20);
			assertEquals(-20, g.getClipY());
		});
	}

	/** The log file is emptied while an upload is tried; failed uploads put the entries back. */
	private static String remoteLog() throws Exception {
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "remote_log_game_log.txt");
		for (int i = 0; i < 100 && !log.exists(); i++) {
			Thread.sleep(20);
		}
		return new String(Files.readAllBytes(log.toPath()));
	}
}
