/*
 * Drives the purchase page that the Catalog opens for a paid game, and checks that the Catalog
 * starts the download only after the server reports the purchase completed. The subscribe helper
 * chooses the game, presses Subscribe, and passes the page's result back to the Catalog. It then
 * waits for the injector's executor to drain and the main looper to idle. The test runs this twice
 * against one catalog: first with the server's default answer, then after setting it to COMPLETED.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.inject.Injector;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import norrolio.gameconsole.controllers.DownloadController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.Download;
import norrolio.gameconsole.views.impl.EulaPurchase;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * A paid game chosen without a membership opens the purchase page that purchase_view_type names
 * (the EULA page); its Subscribe buys the plan from the server, and the game is downloaded only
 * once that gives access. The server answers unpaid unless this test sets it to paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The catalog list position that this test's server content puts Word Mill at.
	 */
	private static final int WORD_MILL = 2;
	private static ConsoleServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/** Chooses Word Mill, then Subscribe on the purchase page, and waits for what the Catalog does next. */
	private static void subscribe(Catalog catalog, Executor executor) throws Exception {
		IntentForResult page = Screens.choose(catalog, WORD_MILL);
		// The purchase page is started for a result with request code 102.
		assertEquals(102, page.requestCode);
		EulaPurchase eula = Screens.started(page.intent);
		// Back is consumed (onKeyDown returns true) but does not close the page.
		assertTrue(eula.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(eula.isFinishing());
		eula.findViewById(R.id.btnEULASubscribe).performClick();
		// Subscribe finishes the page with 901, which the Catalog receives next.
		assertEquals(901, shadowOf(eula).getResultCode());
		shadowOf(catalog).receiveResult(page.intent, 901, null);
		// The injected Executor must be a ThreadPoolExecutor for its task counts to be read.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) executor;
		// Waits until every task submitted to the pool has completed, so the purchase request to
		// the server has returned.
		Screens.waitFor(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
		// Runs whatever the finished tasks posted back to the main thread, such as starting the
		// download.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPaidGameIsDownloadedOnlyOnceThePlanIsPaid() throws Exception {
		// Called before bootstrapping, so the injector is built with it in place.
		ConsoleJobs.insertSim();
		Injector injector = ConsoleJobs.bootstrapped();
		Executor executor = injector.getInstance(Executor.class);
		Catalog catalog = Screens.catalog(null);

		subscribe(catalog, executor);
		Screens.tracked("catalog/EULA_viewd_via/EULA_PURCHASE");
		// The first subscribe records one transaction on the server, in state
		// BILLING_NOT_SUPPORTED, and nothing is started.
		assertEquals(1, sServer.getTransactions().size());
		assertEquals("BILLING_NOT_SUPPORTED", sServer.getTransactions().get(0).get("state"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// From here on, the server answers COMPLETED, and the same subscribe path now leads to a
		// download.
		sServer.setPurchaseAnswer("COMPLETED");
		subscribe(catalog, executor);
		// The download is started from the application context, not from the catalog, so it is
		// read from the application's shadow.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Download.class.getName(), download.getComponent().getClassName());
		Application wordMill = injector.getInstance(IAppRepository.class).getByPackage("norrolio.wordmill");
		assertEquals(wordMill.getID(), download.getLongExtra(DownloadController.DOWNLOAD_ID_KEY, -1));
	}
}
