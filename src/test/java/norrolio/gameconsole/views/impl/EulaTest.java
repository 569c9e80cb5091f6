package norrolio.gameconsole.views.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import norrolio.common.utils.StreamUtils;
import norrolio.gameconsole.Screens;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** C7: the EULA screen ("EulaView") and its Eula: the local copy, the latest from the server, offline. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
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

	private static String shown() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void close() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theScreenShowsTheLocalCopyAndTheLatestComesFromTheServer() throws Exception {
		final EulaView view = Screens.open(null, "EulaView", null);
		assertTrue(shown().startsWith("Game Console End User License Agreement"));
		Screens.tracked("catalog/EULA_viewd_via/LINK");
		close();
		assertTrue(view.isFinishing());

		view.mEula.showLatest(false);
		Screens.waitFor(() -> shown().startsWith(SERVER_EULA));
		Screens.waitFor(() -> StreamUtils.readToEnd(view.openFileInput("latest_eula.txt")).startsWith(SERVER_EULA));
		assertTrue(sServer.getRequests().contains("http GET /GameConsole/ShoppingService/json/GetLatestEULA"));
		close();

		// No network: the copy cached from the server.
		shadowOf(view.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		int requests = sServer.getRequests().size();
		view.mEula.showLatest(false);
		assertTrue(shown().startsWith(SERVER_EULA));
		assertEquals(requests, sServer.getRequests().size());
	}
}
