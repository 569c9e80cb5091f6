/*
 * Exercises the game download screen against a local test server, from the Catalog choosing a free
 * game to the Catalog starting the package installer on the result. The catalog is opened through
 * the Screens helper, and the Download activity is built from the intent the Catalog started for a
 * result. The shared server is started once for the class, and its request log is checked. One
 * test covers a completed download and install. Another covers a cancel mid-way through a slow
 * socket and then a failure once that socket is closed. A third covers a Download screen opened
 * with no game.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import norrolio.gameconsole.controllers.DownloadController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.Download;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPowerManager;

/** The download screen, opened by the Catalog for a free game, fetches its APK from the server; the Catalog then installs it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * One server serves every test in the class; it is started before the first test and stopped
	 * after the last.
	 */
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
	 * Goes through ConsoleJobs.bootstrapped() each time, so a test that calls this only for its
	 * effect has that bootstrapping done before it opens the catalog.
	 */
	private static IAppRepository games() throws Exception {
		return ConsoleJobs.bootstrapped().getInstance(IAppRepository.class);
	}

	/** Chooses Space Drop, a free game on the server, in the catalog: the download screen opens for it. */
	private static IntentForResult chooseSpaceDrop(Catalog catalog) throws Exception {
		// Position 1 of the catalog list is taken to be Space Drop, and the assert below checks it
		// by ID rather than trusting the position.
		IntentForResult opened = Screens.choose(catalog, 1);
		// The ID extra defaults to -1 when missing, so an intent without a download ID fails here.
		assertEquals(games().getByPackage("norrolio.spacedrop").getID(), opened.intent.getLongExtra(DownloadController.DOWNLOAD_ID_KEY, -1));
		return opened;
	}

	@Test
	public void theApkComesWithProgressAndIsInstalled() throws Exception {
		// Called only for what ConsoleJobs.bootstrapped() does; the repository it returns is
		// discarded.
		games();
		Catalog catalog = Screens.catalog(null);
		IntentForResult opened = chooseSpaceDrop(catalog);
		Download download = Screens.started(opened.intent);
		// waitFor idles the main looper every 10 ms, for up to 1000 rounds, so the download
		// thread's posted updates and the finish reach the activity.
		Screens.waitFor(download::isFinishing);
		// The same code is passed back to the Catalog below, which then starts the installer.
		assertEquals(901, shadowOf(download).getResultCode());
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.ex_progress_bar)).getProgress());
		assertEquals("100%", ((TextView) download.findViewById(R.id.MBLeft)).getText().toString());

		Application game = games().getByPackage("norrolio.spacedrop");
		assertEquals(Application.State.Downloaded, game.getState());
		File apk = new File(game.getAPKPath().getPath());
		// The APK lands in the app's files directory, named after the package plus ".apk".
		assertEquals(new File(download.getFilesDir(), "norrolio.spacedrop.apk"), apk);
		assertTrue(sServer.getRequests().contains("http GET /GameConsole/apk/norrolio.spacedrop.apk"));
		assertTrue(apk.length() > 0);
		Screens.tracked("download_screen/download_end/spacedrop/successfully/");

		// The Catalog hands the APK to Android's package installer.
		shadowOf(catalog).receiveResult(opened.intent, 901, null);
		// The installer is started for a result with request code 101, and its data URI is the
		// stored APK path.
		IntentForResult install = shadowOf(catalog).getNextStartedActivityForResult();
		assertEquals(101, install.requestCode);
		assertEquals(game.getAPKPath(), install.intent.getData());
	}

	@Test
	public void cancelStopsTheDownloadAndNoServerFailsIt() throws Exception {
		// Bootstraps before the game record is changed below, so the update has a repository to go
		// to.
		games();
		Catalog catalog = Screens.catalog(null);
		// A server that sends the first 1% of an APK and then waits, so that Cancel comes mid-way.
		try (final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = slow.accept()) {
					OutputStream out = socket.getOutputStream();
					// The header promises 100000 bytes, but only 1000 follow, so the progress bar
					// stops at 1000 / 100000 = 1%, which is what the wait below looks for.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes("US-ASCII"));
					out.write(new byte[1000]);
					out.flush();
					InputStream in = socket.getInputStream();
					// Reads until the client closes the socket, which keeps the response open and
					// the download stalled until Cancel.
					while (in.read() != -1) {
					}
				} catch (Exception e) {
					// the client went away
				}
			}).start();
			Application game = games().getByPackage("norrolio.spacedrop");
			// Points the game's APK at this socket's free port, replacing the server's path; the
			// update below stores it for the Download screen to read.
			game.setAPKPath("http://127.0.0.1:" + slow.getLocalPort() + "/spacedrop.apk");
			games().update(game);

			IntentForResult opened = chooseSpaceDrop(catalog);
			final Download download = Screens.started(opened.intent);
			final ProgressBar progress = (ProgressBar) download.findViewById(R.id.ex_progress_bar);
			// Cancel is clicked only once some bytes have arrived, so it interrupts a running
			// transfer rather than one not yet connected.
			Screens.waitFor(() -> progress.getProgress() == 1);
			download.findViewById(R.id.btnCancel).performClick();
			Screens.waitFor(download::isFinishing);
			assertEquals(902, shadowOf(download).getResultCode());
			// A cancelled download leaves no partial APK behind.
			assertFalse(new File(download.getFilesDir(), "norrolio.spacedrop.apk").exists());
			Screens.tracked("/spacedrop/failed_or_aborted/");
			shadowOf(catalog).receiveResult(opened.intent, 902, null);
			// With the cancel result, the Catalog starts no installer.
			assertNull(shadowOf(catalog).getNextStartedActivityForResult());
		}

		// The server that held the APK is down now.
		Download failed = Screens.started(chooseSpaceDrop(catalog).intent);
		// The try block has closed the socket, so this second download cannot connect and finishes
		// on its own.
		Screens.waitFor(failed::isFinishing);
		assertEquals(903, shadowOf(failed).getResultCode());
		// A failed download leaves the game in the Remote state rather than Downloaded.
		assertEquals(Application.State.Remote, games().getByPackage("norrolio.spacedrop").getState());
	}

	@Test
	public void noGameToDownloadFailsAndFreesTheScreen() throws Exception {
		games();
		// Built with no intent, so there is no download ID to fetch; the screen finishes at once
		// during setup.
		Download download = Robolectric.buildActivity(Download.class).setup().get();
		assertTrue(download.isFinishing());
		assertEquals(903, shadowOf(download).getResultCode());
		// The screen creates a wake lock, and it must be released even when nothing was
		// downloaded.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
