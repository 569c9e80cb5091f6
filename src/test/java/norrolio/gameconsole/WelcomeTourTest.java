/*
 * Checks the welcome tour that the first Catalog shows as a second view over its content. The tour
 * starts on its welcome slide; a Back prompt either keeps it or leaves it. Its close button moves
 * to the launch slide, whose item starts the demo game's launcher activity and removes the tour.
 * Both tests open the catalog through Screens and read which web page each slide loaded. The
 * second test shows that a later Catalog has no tour.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The welcome tour over the first Catalog: its slides, the demo game's launch, the Back prompt. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTourTest {
	/**
	 * LorlaTro's package, installed on the device with the launcher activity that
	 * Screens.installGame registers.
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
	 * The activity's content root; it holds one child without the tour and two while the tour is
	 * shown.
	 */
	private static ViewGroup content(Catalog catalog) {
		return (ViewGroup) catalog.findViewById(android.R.id.content);
	}

	/**
	 * Sends Back to the tour view (the content's second child), presses the given button of the
	 * dialog that appears, then idles the main looper so the answer takes effect.
	 */
	private static void back(Catalog catalog, int answer) {
		content(catalog).getChildAt(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The URL last loaded by the WebView that is the first child of the given slide container.
	 */
	private static String page(Catalog catalog, int container) {
		return shadowOf((WebView) ((ViewGroup) catalog.findViewById(container)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void theTourWalksToTheDemoGameAndLaunchesIt() throws Exception {
		// LorlaTro, the console's demo game, is on the device.
		ConsoleJobs.bootstrapped();
		// Without this launcher, the launch item would have no activity to start.
		Screens.installGame(LORLATRO);

		Catalog catalog = Screens.catalog(null);
		// Two children: the catalog's own view plus the tour over it.
		assertEquals(2, content(catalog).getChildCount());
		assertEquals("file:///android_asset/guided_tour/welcome.html", page(catalog, R.id.gt_welcome_web_view_container));
		Screens.tracked("tutorial/1/start");
		// The negative answer keeps the tour, so the child count stays at two.
		back(catalog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, content(catalog).getChildCount());

		// Closing the welcome slide flips the tour to child 1, the launch slide.
		catalog.findViewById(R.id.gt_close_ok_btn).performClick();
		assertEquals(1, ((ViewFlipper) catalog.findViewById(R.id.gt_welcome_flipper)).getDisplayedChild());
		assertEquals("file:///android_asset/guided_tour/launch.html", page(catalog, R.id.gt_launch_web_view_container));
		// Launching starts the demo game's launcher component and removes the tour, leaving one
		// child.
		catalog.findViewById(R.id.gd_launch_item).performClick();
		assertEquals(new ComponentName(LORLATRO, "platforms.Android.LorlaTro_2"),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
		assertEquals(1, content(catalog).getChildCount());
	}

	@Test
	public void backLeavesTheTourWhichShowsOnlyOnce() throws Exception {
		Catalog catalog = Screens.catalog(null);
		// The positive answer leaves the tour, which is removed at once.
		back(catalog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, content(catalog).getChildCount());
		Screens.tracked("tutorial/1/abort");

		// A later Catalog, built directly, shows no tour, so leaving it once is remembered.
		catalog = Robolectric.buildActivity(Catalog.class).setup().get();
		assertEquals(1, content(catalog).getChildCount());
	}
}
