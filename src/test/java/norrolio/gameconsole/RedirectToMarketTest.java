/*
 * Checks the dialog that the Catalog opens for a game whose APK path is a market URI. Its Cancel
 * starts nothing, and its OK opens that URI. The server's catalog is replaced with a single such
 * game before any test runs, and the test opens the dialog twice from one catalog.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A market game chosen in the Catalog opens the market dialog ("RedirectToMarket") for it. */
@RunWith(RobolectricTestRunner.class)
public class RedirectToMarketTest {
	/**
	 * Shared by the class; started once with the one-game catalog and stopped after the last test.
	 */
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		sServer.setCatalogJson("[{\"ID\":4,\"ExternalId\":\"tiletap\",\"Name\":\"Tile Tap\",\"Package\":\"norrolio.tiletap\","
				+ "\"Categories\":[],\"SortOrder\":1,\"Free\":true,\"APKPath\":\"market://details?id=norrolio.tiletap\"}]");
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Test
	public void aMarketGameCanBeCanceledOrOpenedInTheMarket() throws Exception {
		ConsoleJobs.bootstrapped();
		Catalog catalog = Screens.catalog(null);
		RedirectToMarketActivity dialog = Screens.started(Screens.choose(catalog, 1).intent);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.redirect_to_market_title),
				((TextView) dialog.findViewById(R.id.market_dialog_title)).getText().toString());
		dialog.findViewById(R.id.market_dialog_cancel).performClick();
		assertTrue(dialog.isFinishing());
		// Cancel closes the dialog without starting any activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Screens.tracked("download_screen/download_redirect/Cancel/tiletap");

		// A fresh dialog for the second path, chosen again from the same catalog.
		dialog = Screens.started(Screens.choose(catalog, 1).intent);
		dialog.findViewById(R.id.market_dialog_ok).performClick();
		// OK starts an ACTION_VIEW intent whose data is the game's APKPath, unchanged.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=norrolio.tiletap", market.getDataString());
		assertTrue(dialog.isFinishing());
	}
}
