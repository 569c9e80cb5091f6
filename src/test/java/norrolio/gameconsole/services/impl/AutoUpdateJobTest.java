/*
 * Publishes a newer version on a local server and drives the auto updater in two ways. The first
 * goes through the Catalog screen, whose start downloads the file and launches the package
 * installer for it. The second calls the updater directly with a listener whose onEnd puts the
 * finished download's arguments into a one-slot queue. The updater keeps its state in its own
 * preferences file, which the tests read for the local APK state and version code. After a
 * simulated install, asking the injector for a new updater deletes the file and resets that state.
 */
package norrolio.gameconsole.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import norrolio.gameconsole.ConsoleJobs;
import norrolio.gameconsole.Screens;
import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.services.AppManagerProgressEventArgs;
import norrolio.gameconsole.services.IAutoUpdater;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.server.ConsoleServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** At the Catalog's start the console updates itself from the server's version file. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateJobTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Capacity one: add throws IllegalStateException if a second end arrives before the first has
	 * been taken, so every run needs a poll.
	 */
	private final BlockingQueue<AppManagerProgressEventArgs> mEnds = new ArrayBlockingQueue<AppManagerProgressEventArgs>(1);
	/**
	 * Started before each test and stopped after it, so an update published in one test is gone in
	 * the next.
	 */
	private ConsoleServerStandIn mServer;

	private final IProcessListener<AppManagerProgressEventArgs> mListener = new IProcessListener<AppManagerProgressEventArgs>() {
		public void onStart(Object sender, AppManagerProgressEventArgs args) {
		}

		public void OnProgress(Object sender, AppManagerProgressEventArgs args) {
		}

		public void onEnd(Object sender, AppManagerProgressEventArgs args) {
			mEnds.add(args);
		}
	};

	@Before
	public void setUp() throws Exception {
		mServer = new ConsoleServerStandIn().start(ConsoleServerStandIn.DEFAULT_PORT);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Builds a zip holding one empty AndroidManifest.xml entry, unlike the corrupt-download test,
	 * which publishes plain text.
	 */
	private static byte[] apk() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes the stream, and closing is what writes the zip's central
		// directory; without it the bytes would not be a complete archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		}
		return bytes.toByteArray();
	}

	/** Runs the update; gives the download's end. */
	private AppManagerProgressEventArgs autoUpdate() throws Exception {
		ConsoleJobs.injector().getInstance(IAutoUpdater.class).autoUpdate(mListener);
		// Waits up to ten seconds; on timeout poll returns null, so a run that never ends fails at
		// the caller's first use of the result.
		return mEnds.poll(10, TimeUnit.SECONDS);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(AutoUpdater.PREFERENCES_AUTO_UPDATE, Context.MODE_PRIVATE);
	}

	@Test
	public void theCatalogsStartDownloadsANewerVersionForTheInstallerAndItIsCleanedUpOnceInstalled() throws Exception {
		// Version code 9 with name "1.1"; the same code is expected back in the preferences below.
		mServer.publishUpdate(9, "1.1", apk());
		Catalog catalog = Screens.catalog(null);
		// The list also holds the tutorial's start of this Catalog; the installer (request 101) comes on top.
		Screens.waitFor(() -> shadowOf(catalog).peekNextStartedActivityForResult().requestCode == 101);
		IntentForResult install = shadowOf(catalog).getNextStartedActivityForResult();
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		File apk = new File(install.intent.getData().getPath());
		assertEquals(new File(mContext.getFilesDir(), "dalrodex.norrolio.gameconsole.com.apk"), apk);
		assertTrue(apk.exists());
		// State and version code are written together once the download finishes.
		assertEquals("Downloaded", prefs().getString(AutoUpdater.PREFERENCES_AUTO_UPDATE_LOCAL_APK_STATE, null));
		assertEquals(9, prefs().getInt(AutoUpdater.PREFERENCES_AUTO_UPDATE_LOCAL_APK_VERSION_CODE, 0));

		// Android installs it: the console now runs version 9 and, started again, cleans up.
		PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		// Raising the installed package to version 9 makes the console look up to date; only then
		// does creating a new AutoUpdater clean up.
		info.versionCode = 9;
		info.versionName = "1.1";
		shadowOf(mContext.getPackageManager()).installPackage(info);
		// Just asking for a new instance triggers the cleanup, as the asserts after it show.
		ConsoleJobs.injector().getInstance(AutoUpdater.class);
		assertFalse(apk.exists());
		assertEquals("None", prefs().getString(AutoUpdater.PREFERENCES_AUTO_UPDATE_LOCAL_APK_STATE, null));
		// The reported path carries the old and new version names, 1.0 then 1.1.
		ConsoleJobs.waitFor(() -> GoogleAnalyticsTracker.getInstance().getPageViews().contains("update/console_update/1.0/1.1"));
	}

	@Test
	public void aCorruptDownloadIsDroppedAndOfflineNoUpdateIsFound() throws Exception {
		mServer.publishUpdate(9, "1.1", "not an apk".getBytes());
		AppManagerProgressEventArgs end = autoUpdate();
		// Progress −1 marks a download that ended in failure; the file it pointed to must already
		// be gone.
		assertEquals(-1, end.getProgress());
		assertFalse(new File(end.getApp().getAPKPath().getPath()).exists());
		assertEquals("None", prefs().getString(AutoUpdater.PREFERENCES_AUTO_UPDATE_LOCAL_APK_STATE, null));

		ConsoleJobs.goOffline();
		// Offline, the version check returns false instead of failing.
		assertFalse(ConsoleJobs.injector().getInstance(IAutoUpdater.class).checkForNewVersion());
	}
}
