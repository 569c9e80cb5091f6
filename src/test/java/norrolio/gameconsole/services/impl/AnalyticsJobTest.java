/*
 * Checks the console's analytics two ways against one local server started for the whole class. In
 * the first test the injected manager reacts to a package-added broadcast: it records a page view
 * and session custom variables on the tracker singleton. In the second test a
 * ServerGoogleAnalytics built by hand posts hits to the server, which hands them back as parameter
 * maps. Before that manager is built, the stored activation time in the "analytics" preferences is
 * moved back, so the days-since-activation dimension comes from that shifted value.
 */
package norrolio.gameconsole.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.inject.Injector;

import java.util.Map;

import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IUserMembership;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The console's analytics, on the tracker (GoogleAnalyticsImpl) or server to server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {
	/**
	 * Key of the activation time, in milliseconds, in the "analytics" preferences; the second test
	 * reads it and writes it back shifted.
	 */
	private static final String ACTIVATED = "analytics.installationTimeMillis";
	/**
	 * One instance serves both tests on the fixed default port; it is stopped only after the last
	 * test.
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

	@Test
	public void anInstalledGameIsTrackedWithTheSessionsVariables() {
		Injector injector = ConsoleJobs.bootstrapped();
		assertTrue(injector.getInstance(IAnalyticsManager.class) instanceof GoogleAnalyticsImpl);
		// The page view expected below ends in "lorlatro", the last part of this package name.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:norrolio.lorlatro")));
		// Robolectric keeps the main looper paused, so the broadcast reaches its receiver only
		// when the looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();

		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Tracking may finish on another thread, so the test polls for the page view rather than
		// asserting it at once.
		ConsoleJobs.waitFor(() -> tracker.getPageViews().contains("catalog/install_success/lorlatro"));
		assertEquals("UA-00000000-1", tracker.getAccountId());
		assertTrue(tracker.getReferrer(), tracker.getReferrer().contains("utm_campaign=gameconsole"));
		// Slot 4 holds the membership status; no login has been done at this point, and the test
		// expects the offline status.
		assertEquals("registrationStatus=USER_OFFLINE", tracker.getCustomVar(4));
		// Slot 3 holds the days since activation, which is 0 right after bootstrap.
		assertEquals("daysSinceActivation=0", tracker.getCustomVar(3));
	}

	@Test
	public void serverAnalyticsPostsEachEventAndLosesNoneButThoseSentOffline() {
		Injector injector = ConsoleJobs.injector();
		Context context = RuntimeEnvironment.getApplication();
		// The activation time the first start stored, set two days back; a later start keeps it.
		SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
		// Worked example: a stored time T becomes T − 172,800,000 ms, which is two days, so the
		// hit's cd3 is "2" below; with nothing stored, getLong gives 0 and the result is negative.
		prefs.edit().putLong(ACTIVATED, prefs.getLong(ACTIVATED, 0) - 2 * 86400000L).commit();
		// As the module builds it when use_s2s_google_analytics is set, here on the calling thread.
		IAnalyticsManager analytics = new ServerGoogleAnalytics(context, injector.getInstance(IUserMembership.class),
				injector.getInstance(IAwardsManager.class), Runnable::run, injector.getInstance(ISharedPreferencesHelper.class),
				injector.getInstance(IHttpClientFactory.class));
		// Runnable::run makes every send synchronous, so the hits can be counted right after the
		// calls without waiting.
		ConsoleJobs.goOffline();
		// This update is sent while offline; the single hit asserted below shows it never reaches
		// the server.
		analytics.ConsoleUpdated("1.0", "1.1");
		ConsoleJobs.goOnline();
		analytics.ConsoleUpdated("1.1", "1.2");

		assertEquals(1, sServer.getAnalyticsHits().size());
		Map<String, String> hit = sServer.getAnalyticsHits().get(0);
		assertEquals("update/console_update/1.1/1.2", hit.get("dp"));
		assertEquals("UA-00000000-1", hit.get("tid"));
		assertEquals("2", hit.get("cd3"));
		assertEquals("USER_OFFLINE", hit.get("cd4"));
		// The first custom dimension repeats the hit's client id.
		assertEquals(hit.get("cid"), hit.get("cd1"));
	}
}
