package norrolio.common.services.sync.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncIntentServiceTest {
	private boolean mSucceeds;
	private int mRuns;

	private class TestSyncAdapter implements SyncAdapter {
		@Override
		public boolean sync(long lastSyncTimestamp) {
			mRuns++;
			return mSucceeds;
		}
	}

	/** Runs the service and gives the minutes from now to the next sync alarm. */
	private long runAndGetNextSyncMinutes(SyncIntentService service) {
		long now = System.currentTimeMillis();
		service.onHandleIntent(new Intent(SyncIntentService.ACTION_SYNC));
		AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		return Math.round((shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - now) / 60000.0);
	}

	@Test
	public void failuresBackOffUpToTheMaximumAndSuccessReturnsToThePeriod() {
		// The console's own adapters, left registered by a console started earlier in this JVM, sit out.
		SyncAdapterProviderImpl.getInstance().setBlocked(true, SyncAdapterCategory.values());
		SyncAdapterProviderImpl.getInstance().registerSyncAdapter(new TestSyncAdapter());
		SyncIntentService.setSettings(10, 2f, 30, 0, 0, 0, 60);
		SyncIntentService service = Robolectric.buildService(SyncIntentService.class).create().get();

		assertEquals(10, runAndGetNextSyncMinutes(service));
		assertEquals(20, runAndGetNextSyncMinutes(service));
		assertEquals(30, runAndGetNextSyncMinutes(service));
		mSucceeds = true;
		assertEquals(60, runAndGetNextSyncMinutes(service));
		assertEquals(4, mRuns);

		// A run sooner than the least time between attempts syncs nothing and waits for it.
		SyncIntentService.setSettings(10, 2f, 30, 0, 0, 90, 60);
		assertEquals(90, runAndGetNextSyncMinutes(service));
		assertEquals(4, mRuns);
		SyncAdapterProviderImpl.getInstance().setBlocked(false, SyncAdapterCategory.values());
	}
}
