/*
 * Opens the EULA screen before and after the Catalog has fetched the server's EULA, reading its
 * text from the latest alert dialog and from the purchase page's text view. The Catalog writes the
 * fetched text to the private file latest_eula.txt, which the test polls until it starts with the
 * server's text; the screens opened after that show the cached copy.
 */
package norrolio.gameconsole.views.impl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import norrolio.common.utils.StreamUtils;
import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.Screens;
import norrolio.gameconsole.services.R;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The EULA ships as a local copy; the Catalog's start fetches the latest from the server and
 * caches it, and the purchase page and the EULA screen ("EulaView") show what is cached.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
	/**
	 * Start of the server's EULA, different from the local copy's opening, so each check can tell
	 * which copy is shown.
	 */
	private static final String SERVER_EULA = "Game Console end user licence agreement.";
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
	public void theCatalogFetchesTheLatestEulaWhichThePagesShow() throws Exception {
		EulaView local = Screens.open(null, "EulaView", null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Game Console End User License Agreement"));
		// Finished so that the later open shows a new dialog, which is then the latest one.
		local.finish();

		ConsoleJobs.bootstrapped();
		final Catalog catalog = Screens.catalog(null);
		Screens.waitFor(() -> StreamUtils.readToEnd(catalog.openFileInput("latest_eula.txt")).startsWith(SERVER_EULA));
		// The server's request log confirms that the text came from this fetch.
		assertTrue(sServer.getRequests().contains("http GET /GameConsole/ShoppingService/json/GetLatestEULA"));

		EulaPurchase page = Screens.started(Screens.choose(catalog, 2).intent); // Word Mill, a paid game
		assertTrue(((TextView) page.findViewById(R.id.txtPurchaseEula)).getText().toString().startsWith(SERVER_EULA));
		Screens.open(null, "EulaView", null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(SERVER_EULA));
		Screens.tracked("catalog/EULA_viewd_via/LINK");
	}
}
