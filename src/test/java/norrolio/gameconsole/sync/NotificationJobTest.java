/*
 * Runs NotificationSyncAdapter's sync against one local server started for the class and checks
 * what NotificationManager received through its shadow. A successful sync stores the
 * notifications' version under "local_version" in the "notification_sync" preferences and posts
 * the notification for the user's current membership segment. Offline or on a server error the
 * sync returns false and the version stays at −1 until a later sync succeeds. Changing the stored
 * membership status between syncs changes the segment, and with it the notification that is
 * posted.
 */
package norrolio.gameconsole.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import norrolio.common.notifications.provider.NotificationHandler;
import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.views.impl.Splash;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The notifications sync posts the user's segment's notification; its tap opens Splash. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the application's NotificationManager; the code under test posts through the real
	 * manager, and the tests read the result here.
	 */
	private final ShadowNotificationManager mNotifications = shadowOf(mContext.getSystemService(NotificationManager.class));
	// One adapter with its one HTTP client, as the console registers it for every sync.
	private final NotificationSyncAdapter mAdapter = ConsoleJobs.injector().getInstance(NotificationSyncAdapter.class);
	/**
	 * Started once for the class, so the failure set up in one test applies only to that test's
	 * next request.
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

	private boolean sync() {
		// Passes 0 to the adapter; the result is whether the sync succeeded.
		return mAdapter.sync(0);
	}

	private int storedVersion() {
		// −1 is the default for "no version stored yet".
		return mContext.getSharedPreferences("notification_sync", Context.MODE_PRIVATE).getInt("local_version", -1);
	}

	@Test
	public void syncPostsTheSegmentsNotificationFromTheServerWhoseTapOpensSplash() {
		assertTrue(sync());
		assertEquals(2, storedVersion());
		Notification notification = mNotifications.getNotification(0);
		assertEquals("Welcome", shadowOf(notification).getContentTitle());
		assertEquals("Open the Game Console to start", shadowOf(notification).getContentText());

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
		// Launching Splash with the tap's intent makes it report the click, tracked under the
		// NO_ACTIVATION segment.
		Robolectric.buildActivity(Splash.class, tap).setup();
		ConsoleJobs.waitFor(() -> GoogleAnalyticsTracker.getInstance().getPageViews()
				.contains("notifications/notification_clicked/NO_ACTIVATION"));
	}

	@Test
	public void aNotificationIsPostedAgainOnlyWhenTheSegmentChanges() {
		assertTrue(sync());
		// After cancelling, a second sync with the segment unchanged posts nothing, so the count
		// is 0.
		mContext.getSystemService(NotificationManager.class).cancelAll();
		assertTrue(sync());
		assertEquals(0, mNotifications.size());

		mContext.getSharedPreferences("membership", Context.MODE_PRIVATE).edit()
				.putString("membership.membershupState", "USER_LOGGED_IN_REGISTERED").commit();
		assertTrue(sync());
		assertEquals("New missions", shadowOf(mNotifications.getNotification(0)).getContentTitle());
	}

	@Test
	public void withNoNotificationStoredNoneIsPosted() throws Exception {
		// The handler on its own, with no notification stored, posts nothing.
		new NotificationHandler().setUpNotifications(mContext, true);
		assertEquals(0, mNotifications.size());
	}

	@Test
	public void withoutNetworkOrOnAServerErrorTheSyncFailsAndTheNextOneFetches() {
		ConsoleJobs.goOffline();
		assertFalse(sync());
		assertEquals(-1, storedVersion());
		assertEquals(0, mNotifications.size());

		ConsoleJobs.goOnline();
		// Only the next request to this path gets a 503; the sync after it fetches normally and
		// stores version 2.
		sServer.failNextRequest("notifications/notifications.json", 503);
		assertFalse(sync());
		assertEquals(0, mNotifications.size());
		assertTrue(sync());
		assertEquals(2, storedVersion());
	}
}
