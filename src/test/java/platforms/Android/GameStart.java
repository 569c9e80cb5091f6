/*
 * Starts the game twice through Robolectric, lets its loop run for a while each time, and prints a
 * report of what it shows and stored; it asserts nothing. runLoop alternates main-looper idles
 * with short sleeps, so work the game thread posts to the main thread gets handled. show reads the
 * application's preferences, the analytics tracker singleton, the remote log file, the loaded data
 * tables, the wake lock, the social service, and the current screen or menu. Each start ends with
 * pause, stop and destroy followed by an idle, so the second start begins only after the first has
 * been torn down.
 */
package platforms.Android;

import static org.robolectric.Shadows.shadowOf;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.ServiceManager;
import LorlaTro.menus.BasicMenu;
import LorlaTro.menus.BasicScreen;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Variables;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import platforms.base.ResourceManager;

/**
 * The game's start (mvn -q test -Pstart-game): Robolectric creates GameApplication and LorlaTro_2
 * as Android would, the game loop runs, and this prints what the game shows and stored. Then the
 * game is closed and started a second time.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void startTheGame() throws Exception {
		// Both starts run in one test, so the preferences and static state the first start leaves
		// behind are still there for the second.
		for (int start = 1; start <= 2; start++) {
			System.out.println("==== LorlaTro, start " + start + " ====");
			ActivityController<LorlaTro_2> controller = Robolectric.buildActivity(LorlaTro_2.class).setup();
			// About one and a half seconds of loop before the report is printed.
			runLoop(1500);
			show(controller.get());
			controller.pause().stop().destroy();
			// Runs callbacks posted during teardown before the next start builds a new activity.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the game loop run while the main thread handles what the game posts to it. */
	static void runLoop(long millis) throws InterruptedException {
		// Based on wall-clock time: each pass idles the main looper and then sleeps 20 ms so the
		// game thread can run, giving at most about 75 passes for 1500 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void show(LorlaTro_2 game) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName() + ", activity: " + game.getClass().getName());
		SharedPreferences installation = app.getSharedPreferences("installation", 0);
		// A TreeMap sorts the keys, so both starts print in the same order.
		System.out.println("Stored in \"installation\": " + new TreeMap<String, Object>(installation.getAll()));
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		System.out.println("Analytics session: " + tracker.getAccountId() + ", referrer " + tracker.getReferrer());
		// Only the slots 1 to 5 that are set are printed.
		for (int i = 1; i <= 5; i++) {
			if (tracker.getCustomVar(i) != null) {
				System.out.println("  custom variable " + i + ": " + tracker.getCustomVar(i));
			}
		}
		System.out.println("  page views: " + tracker.getPageViews());
		System.out.println("Remote log entries (not uploaded: no logging server runs):");
		File log = new File(app.getFilesDir(), "remote_log_game_log.txt");
		// The log file may be written from another thread, so this waits up to 100 × 20 ms = 2 s;
		// if it never appears, nothing is printed under the heading.
		for (int i = 0; i < 100 && !log.exists(); i++) {
			Thread.sleep(20);
		}
		if (log.exists()) {
			for (String line : Files.readAllLines(log.toPath())) {
				System.out.println("  " + line);
			}
		}
		System.out.println("Data loaded: " + ResourceManager.Strings.length + " strings, "
				+ count(Variables.__arraydataInt2D) + " int tables, " + count(Variables.__arraylevelsShort) + " level tables");
		// The most recent wake lock created; null if none was.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		System.out.println("Wake lock held: " + (wakeLock != null && wakeLock.isHeld()));
		System.out.println("Console installed: " + (Defines.isDalrodexInstalled != 0) + ", compatible: "
				+ (Defines.isDalrodexCompatible != 0));
		Object service = ServiceManager.getSocialService();
		System.out.println("Social service: " + (service == null ? "none" : service.getClass().getName()
				+ (service.getClass().getEnclosingClass() == LorlaTro_2.class ? " (LorlaTro_2's local fallback)" : "")));
		// The canvas may be null if the loop never started, so every later use checks it first.
		BasicCanvas canvas = BasicCanvas.getInstance();
		System.out.println("Game loop running: " + (canvas != null && canvas.isRunning()) + ", renderer ready: "
				+ (canvas != null && game.findViewById(android.R.id.content) != null && isRendererReady(game)));
		System.out.println("Internal resolution: " + AbstractCanvas.InternalWidth + "x" + AbstractCanvas.InternalHeight
				+ ", drawn at offset " + BasicCanvas.ScreenDrawingOffsetX + "," + BasicCanvas.ScreenDrawingOffsetY);
		BasicScreen screen = canvas == null ? null : canvas.getCurrentScreen();
		// A null current screen is reported as the game room.
		if (screen == null) {
			System.out.println("Screen: the game room");
		} else if (screen == canvas.getMainMenu()) {
			System.out.println("Screen: the main menu");
		} else {
			System.out.println("Screen: " + screen.getClass().getSimpleName());
		}
		if (screen instanceof BasicMenu) {
			BasicMenu menu = (BasicMenu) screen;
			for (int i = 0; i < menu.size(); i++) {
				// "> " marks the hovered item.
				System.out.println("  " + (menu.getItem(i).isHovered() ? "> " : "  ") + menu.getItem(i).getLabel());
			}
		}
	}

	private static boolean isRendererReady(LorlaTro_2 game) {
		android.view.View content = ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// instanceof is also false when the content view has no child.
		return content instanceof Canvas && ((Canvas) content).isRendererReady();
	}

	/**
	 * Counts only the entries that are not null, since unloaded tables stay null.
	 */
	private static int count(Object[] tables) {
		int n = 0;
		for (Object table : tables) {
			if (table != null) {
				n++;
			}
		}
		return n;
	}
}
