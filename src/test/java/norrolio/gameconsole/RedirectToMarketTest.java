package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.services.R;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C10: the market dialog ("RedirectToMarket"): rate us, and the redirect of a game to the market. */
@RunWith(RobolectricTestRunner.class)
public class RedirectToMarketTest {
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	private static RedirectToMarketActivity open(String pkg, int rateLevel) throws Exception {
		Bundle extras = new Bundle();
		extras.putString(RedirectToMarketViewControllerImpl.PACKAGE_NAME_KEY, pkg);
		if (rateLevel > 0) {
			extras.putInt(RedirectToMarketActivity.DIALOG_TYPE_KEY, RedirectToMarketActivity.DialogType.RateUs.ordinal());
			extras.putInt(RedirectToMarketActivity.RATE_ME_LEVEL_KEY, rateLevel);
		}
		return Screens.open(null, "RedirectToMarket", extras);
	}

	@Test
	public void rateUsOkOpensTheMarketAndARedirectCanBeCanceled() throws Exception {
		String console = RuntimeEnvironment.getApplication().getPackageName();
		RedirectToMarketActivity dialog = open(console, 3);
		TextView ok = (TextView) dialog.findViewById(R.id.market_dialog_ok);
		assertEquals("Rate now", ok.getText().toString());
		assertTrue(ok.getTypeface() != null && ok.getTypeface() != android.graphics.Typeface.DEFAULT);
		Screens.tracked("catalog/social/Rating/Displayed/3");
		ok.performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + console, market.getDataString());
		assertTrue(dialog.isFinishing());
		Screens.tracked("catalog/social/Rating/Yes/3");

		// A game's redirect, no dialog type given: Cancel only closes.
		Screens.bootstrapped();
		dialog = open("norrolio.spacedrop", 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.redirect_to_market_title),
				((TextView) dialog.findViewById(R.id.market_dialog_title)).getText().toString());
		dialog.findViewById(R.id.market_dialog_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Screens.tracked("download_screen/download_redirect/Cancel/spacedrop");
	}
}
