/*
 * Starts the console once and prints each step rather than asserting: what the bootstrap stored
 * and the requests the server logged, the Splash and the Catalog it opens after three seconds, the
 * tutorial that Catalog starts first, and the games in the Catalog that follows. Each activity is
 * built from the intent the one before it started, so the steps run in the order Android would
 * show the screens. A PNG of the Catalog is saved only when the robolectric.graphicsMode property
 * is NATIVE.
 */
package norrolio.gameconsole;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.Splash;
import norrolio.gameconsole.views.impl.TutorialView;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.application.RoboApplication;

/**
 * The console's start (mvn -q test -Pstart-console): the console server's stand-in starts, then
 * Robolectric creates GameConsoleApplication and Splash as Android would; this prints what the
 * bootstrap stored, the Splash and then the Catalog it opens, and saves a screenshot of the Catalog
 * as console-catalog.png in the build folder where Robolectric's native graphics run (the start-console
 * profile asks for them on x86_64 Linux).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleStart {
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Test
	public void startTheConsole() throws Exception {
		RoboApplication app = (RoboApplication) RuntimeEnvironment.getApplication();
		Injector injector = app.getInjector();
		System.out.println("==== Game Console ====");
		System.out.println("Application: " + app.getClass().getName());
		// Read without waiting, so the printout shows whether the bootstrap had finished by this
		// point.
		boolean bootstrapped = injector.getInstance(BootstrapService.class).isBootstrapped();
		System.out.println("Bootstrap done: " + bootstrapped + " (server requests: " + sServer.getRequests() + ")");
		System.out.println("Games in the database:");
		for (Application game : injector.getInstance(IAppRepository.class).getAll()) {
			System.out.println("  " + game.getName() + " [" + game.getPackage() + "] " + game.getState());
		}
		System.out.println("Missions in the database:");
		for (Mission mission : injector.getInstance(IMissionRepository.class).getAll()) {
			System.out.println("  " + mission.getGameId() + "/" + mission.getBadgeId() + ": "
					+ mission.getAwardDialogSubtitle() + ", " + mission.getXp() + " XP, " + mission.getCoins() + " coins");
		}

		// setup() creates, starts and resumes the Splash, which starts its countdown.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		System.out.println("Screen: " + splash.getClass().getSimpleName() + " (image shown: "
				+ (splash.findViewById(R.id.SplashView).getVisibility() == View.VISIBLE) + ")");
		// 3100 ms of simulated time passes the 3 s countdown, so the Splash has started the
		// Catalog and finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("After 3 s the Splash opened " + next.getComponent().getClassName() + " and closed: "
				+ splash.isFinishing());

		// The first Catalog is built from the intent the Splash started, and it starts the
		// tutorial at once.
		Catalog first = Robolectric.buildActivity(Catalog.class, next).setup().get();
		TutorialView tutorial = Screens.started(shadowOf(first).getNextStartedActivity());
		System.out.println("The Catalog opened the tutorial first (it shows at each start until completed) and closed: "
				+ first.isFinishing());
		// These two taps complete the tutorial; idling runs the resulting work before the next
		// started activity is read.
		tutorial.findViewById(R.id.tutorial_home_id).performClick();
		tutorial.findViewById(R.id.tutorial_missionwall_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Two taps complete the tutorial, which opens the Catalog: "
				+ shadowOf(first).peekNextStartedActivity().getComponent().getClassName());
		Catalog catalog = Screens.started(shadowOf(first).getNextStartedActivity());
		ListView list = (ListView) catalog.findViewById(R.id.catalog_list);
		System.out.println("Screen: CatalogScreen, " + list.getCount() + " games listed:");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// Only a run whose graphics mode is NATIVE can draw the view; any other mode prints a note
		// instead.
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			screenshot(catalog.getWindow().getDecorView());
		} else {
			System.out.println("No screenshot: Robolectric has no native graphics on this machine.");
		}
	}

	private static void screenshot(View view) throws Exception {
		// Draws the view at its current size; createBitmap throws if its width or height is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Properties config = new Properties();
		try (InputStream in = ConsoleStart.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		// The PNG is written beside the resource APK that Robolectric's test_config.properties
		// names.
		File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "console-catalog.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the Catalog: " + png.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}
