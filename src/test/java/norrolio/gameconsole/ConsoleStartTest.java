/*
 * Checks the console's start against a ConsoleServerStandIn started once for the class: what the
 * bootstrap stores and that it runs only once, the Splash's timed handoff to the Catalog,
 * installing and then launching a game from the Catalog, and how IAppManager and the repository
 * follow package changes. The Splash tests advance the main looper's simulated clock with idleFor,
 * so every duration in them is simulated. Install state is changed through Screens.installGame and
 * ShadowPackageManager, and broadcast then sends the matching package intent so receivers run
 * before the assertions.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.inject.Injector;

import java.io.File;
import java.time.Duration;
import java.util.List;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.Splash;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;


/**
 * The console's start as Robolectric runs it from the manifest: GameConsoleApplication with the
 * server stand-in, Splash, the Catalog, and the AppManager's view of installed games.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleStartTest {
	/**
	 * The preloaded game's package, used by the install and package-broadcast tests.
	 */
	private static final String LORLATRO = "norrolio.lorlatro";
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/**
	 * Sends the intent with a "package:" data URI, as package broadcasts carry one, and idles the
	 * main looper so receivers run before the caller checks state.
	 */
	private static void broadcast(String action, String pkg) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startBootstrapsOnceFromTheServer() throws Exception {
		Injector injector = ConsoleJobs.bootstrapped();
		List<Application> games = injector.getInstance(IAppRepository.class).getAll();
		assertEquals(3, games.size());
		// The preloaded game is stored first and is already Downloaded; the next game has only its
		// server entry.
		assertEquals(Application.State.Downloaded, games.get(0).getState()); // LorlaTro, preloaded
		assertEquals(Application.State.Remote, games.get(1).getState());
		assertEquals(3, injector.getInstance(IMissionRepository.class).getAll().size());

		// A second bootstrap call logs no new request, and the sync alarm the bootstrap scheduled
		// is still pending.
		int requests = sServer.getRequests().size();
		injector.getInstance(BootstrapService.class).bootstrap();
		assertEquals(requests, sServer.getRequests().size());
		assertEquals("android.intent.action.SYNC", shadowOf(shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void splashSwallowsBackThenOpensTheCatalogAfterThreeSeconds() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Back, both down and up, does not end the Splash early; the countdown goes on.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// 2900 ms is short of the 3 s countdown, so nothing has started; the next 200 ms passes
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Catalog.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashLeftBeforeItsCountdownEndsCountsDownAgainOnReturn() {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		// Leaving after 1 s and waiting 3 s more starts nothing, because the countdown does not
		// run while the Splash is stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// On return the Splash counts down the full 3 s again and starts the Catalog exactly once.
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(Catalog.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void catalogInstallsADownloadedGameAndLaunchesItOnceInstalled() throws Exception {
		Injector injector = ConsoleJobs.bootstrapped();
		Screens.catalog(null);
		ActivityController<Catalog> controller = Robolectric.buildActivity(Catalog.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.catalog_list);
		// Item 0 is the preloaded game, whose APK path is read from the repository.
		assertEquals(3, list.getCount());

		// LorlaTro came with the console: Android's package installer gets its APK, which stays.
		Uri apk = injector.getInstance(IAppRepository.class).getByPackage(LORLATRO).getAPKPath();
		shadowOf(list).performItemClick(0);
		// For a Downloaded game the Catalog starts the package installer for a result, with the
		// APK as data and the package archive MIME type, and leaves the APK file in place.
		IntentForResult install = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(101, install.requestCode);
		assertEquals(apk, install.intent.getData());
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		assertTrue(new File(apk.getPath()).exists());

		// Installed now: back on the Catalog it is launched.
		Screens.installGame(LORLATRO);
		// After pause and resume the APK file is gone, and a click now launches the game's
		// activity instead of the installer.
		controller.pause().resume();
		assertFalse(new File(apk.getPath()).exists());
		shadowOf(list).performItemClick(0);
		// The launch intent is read from the application's shadow rather than the Catalog's.
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(LORLATRO, "platforms.Android.LorlaTro_2"), launch.getComponent());
	}

	@Test
	public void appManagerFollowsPackagesAddedAndRemoved() throws Exception {
		Injector injector = ConsoleJobs.bootstrapped();
		IAppManager appManager = injector.getInstance(IAppManager.class);
		IAppRepository repository = injector.getInstance(IAppRepository.class);
		// Right after the bootstrap the game is stored but not installed.
		assertFalse(appManager.isInstalled(LORLATRO));

		Screens.installGame(LORLATRO);
		assertTrue(appManager.isInstalled(LORLATRO));
		// isInstalled follows the package manager; the stored state is checked only after the
		// ADDED broadcast has reached its receivers.
		broadcast(Intent.ACTION_PACKAGE_ADDED, LORLATRO);
		assertEquals(Application.State.Installed, repository.getByPackage(LORLATRO).getState());

		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Both the game activity's intent filter and the package are removed before isInstalled is
		// checked.
		pm.clearIntentFilterForActivity(new ComponentName(LORLATRO, "platforms.Android.LorlaTro_2"));
		pm.removePackage(LORLATRO);
		assertFalse(appManager.isInstalled(LORLATRO));
		// The REMOVED broadcast sets the stored state to Remote.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, LORLATRO);
		assertEquals(Application.State.Remote, repository.getByPackage(LORLATRO).getState());
	}
}
