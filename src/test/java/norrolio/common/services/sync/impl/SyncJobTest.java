/*
 * Runs the console's sync the way Android reaches it, against a ConsoleServerStandIn started once
 * for the class on DEFAULT_PORT. Each test first waits on ConsoleJobs.bootstrapped() so the
 * first-start bootstrap has finished, then records how many requests the server has logged so that
 * only later ones are checked. runAlarmedSync fires the alarm the bootstrap scheduled by replaying
 * its saved intent into a new SyncIntentService. The broadcast test drives the FORCE_SYNC receiver
 * and polls for work on other threads. The catalog test feeds the server a catalog the database
 * rejects, then replaces the server in a finally block.
 */
package norrolio.common.services.sync.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;

import norrolio.common.logger.L;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.server.ConsoleServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The console's sync, started by its alarm and by the debug FORCE_SYNC broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
	/**
	 * The request line the server logs when notifications are fetched; tests look for it only
	 * after a recorded index, so requests made before the step under test cannot satisfy the
	 * check.
	 */
	private static final String NOTIFICATIONS = "http GET /GameConsole/notifications/notifications.json";
	/**
	 * Shared by all tests and replaced by the catalog test, so stopServer stops whichever instance
	 * is current.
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

	/** Runs the sync the console's alarm starts; gives the minutes from then to the next alarm. */
	private static long runAlarmedSync() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The next alarm's PendingIntent is unwrapped to the intent it saved, and the assertion
		// below checks that it targets SyncIntentService, so the sync runs with the same intent
		// the alarm would deliver.
		Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(SyncIntentService.class.getName(), alarm.getComponent().getClassName());
		// Taken before the run: the new alarm is set from a later clock reading, so it lies at or
		// just past the full period, and the truncating division yields whole minutes, e.g. 1440
		// for a day.
		long now = System.currentTimeMillis();
		// Calling onHandleIntent directly runs the whole sync on the test thread before the next
		// alarm is read.
		Robolectric.buildService(SyncIntentService.class, alarm).create().get().onHandleIntent(alarm);
		return (shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - now) / 60000;
	}

	@Test
	public void alarmSyncsFromTheServerAndComesBackNextDay() {
		ConsoleJobs.bootstrapped();
		int requests = sServer.getRequests().size();
		// 24 * 60 = 1440 minutes: a sync that succeeds puts the next alarm one day later.
		assertEquals(24 * 60, runAlarmedSync());
		assertTrue(sServer.getRequests().subList(requests, sServer.getRequests().size()).contains(NOTIFICATIONS));
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Exactly one notification is active after the sync.
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void debugForceSyncRunsANamedBlockedAdapterOnceAndBlocksItAgain() {
		ConsoleJobs.bootstrapped();
		SyncService sync = ConsoleJobs.injector().getInstance(SyncService.class);
		// Notifications is blocked first, so only the forced run can make the notifications
		// request.
		sync.disallowSyncOf(SyncAdapterCategory.Notifications);
		int requests = sServer.getRequests().size();
		L.enable("debug");
		// The finally block turns logging off and unblocks Notifications even when a wait fails,
		// so later tests in the same JVM start unblocked.
		try {
			// Names one real category and one that does not exist; only the notifications request
			// is expected.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("FORCE_SYNC").putExtra("adapters", "Notifications,Nothing"));
			// Idling the main looper delivers the broadcast to its receiver; the sync runs on
			// another thread, hence the polling waits below.
			shadowOf(Looper.getMainLooper()).idle();
			// lastIndexOf at or past the recorded count means the request was logged after the
			// broadcast was sent.
			ConsoleJobs.waitFor(() -> sServer.getRequests().lastIndexOf(NOTIFICATIONS) >= requests);
			// The forced run leaves Notifications blocked again, and it is the only blocked
			// category.
			ConsoleJobs.waitFor(() -> sync.getBlockedCategories().equals(Arrays.asList(SyncAdapterCategory.Notifications)));
		} finally {
			L.enable(null);
			sync.allowSyncOf(SyncAdapterCategory.Notifications);
		}
		// The receiver also makes sure the periodic sync comes, 5 minutes on.
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Adding 30 s before dividing by 60000 rounds to the nearest minute, so an alarm set 5
		// minutes ahead and read a little later still gives 5.
		assertEquals(5, (shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis() + 30000) / 60000);
	}

	@Test
	public void aCatalogEntryTheDatabaseRefusesFailsTheCatalogAndLeavesTheStoredOneWhole() throws Exception {
		IAppRepository apps = ConsoleJobs.bootstrapped().getInstance(IAppRepository.class);
		// The first entry renames the game whose id is LORLATRO; the second has no ExternalId,
		// which the database refuses, so the whole catalog bootstrap must fail.
		sServer.setCatalogJson("[{\"ExternalId\":\"" + ConsoleServerStandIn.LORLATRO + "\",\"Name\":\"Renamed\",\"Package\":\"norrolio.lorlatro\"},"
				+ "{\"Name\":\"No external id\",\"Package\":\"norrolio.noid\"}]");
		try {
			CatalogSyncAdapter catalog = ConsoleJobs.injector().getInstance(CatalogSyncAdapter.class);
			// The failure surfaces from bootstrap as an IOException.
			assertThrows(IOException.class, () -> catalog.bootstrap(RuntimeEnvironment.getApplication().getSharedPreferences("bootstrap", 0)));
		} finally {
			// A new ConsoleServerStandIn replaces the one whose catalog was changed, whether or
			// not the assertion held, so later tests in the class get the server's default
			// catalog.
			sServer.stop();
			sServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
		}
		// Still three games and the old name: the rename in the first, valid entry was not kept
		// either.
		assertEquals(3, apps.getAll().size());
		assertEquals("LorlaTro", apps.getByExternalId(ConsoleServerStandIn.LORLATRO).getName());
	}
}
