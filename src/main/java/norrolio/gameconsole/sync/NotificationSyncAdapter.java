/*
 * Syncs notification definitions. When connected, it seeds a version from a local notifications
 * file on the first run, then fetches remote notifications starting from that version. A higher
 * version is saved in private shared preferences, and NotificationHandler is then asked to set up
 * notifications. Both executors and the remote URL are built once in the constructor, while each
 * sync reads connectivity and preferences fresh. The result is true only when every step finished;
 * any exception gives false.
 */
package norrolio.gameconsole.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import norrolio.common.notifications.io.INotificationExecutor;
import norrolio.common.notifications.io.LocalNotificationExecutor;
import norrolio.common.notifications.io.RemoteNotificationExecutor;
import norrolio.common.notifications.provider.NotificationHandler;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.IHttpClient;
import norrolio.common.utils.SafeHttpClientFactory;
import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;
import norrolio.gameconsole.services.R;

import roboguice.util.Ln;

public class NotificationSyncAdapter implements SyncAdapter {
	private static final String REMOTE_NOTIFICATIONS_URL = "/notifications.json";
	private static final String LOCAL_NOTIFICATIONS_URL = "notifications.json";
	/**
	 * Marks that no version is stored yet. Seeing it triggers the local read, and the value is
	 * also passed to that read as its starting version.
	 */
	private static final int VERSION_NONE = -1;
	private INotificationExecutor mLocalExecutor;
	private RemoteNotificationExecutor mRemoteExecutor;
	private String mRemoteNotificationsUrl;

	protected final Context mContext;
	protected final IUserAgentProvider mUserAgentProvider;
	protected final IConnectivityMonitor mConnectivityMonitor;

	@Inject
	public NotificationSyncAdapter(Context context, IUserAgentProvider injectedUserAgentProvider, IConnectivityMonitor injectedConnMon) {
		mContext = context;
		mConnectivityMonitor = injectedConnMon;
		mUserAgentProvider = injectedUserAgentProvider;
		mLocalExecutor = new LocalNotificationExecutor(context);
		IHttpClient httpClient = new SafeHttpClientFactory(mConnectivityMonitor, context,
				mUserAgentProvider).create();
		mRemoteExecutor = new RemoteNotificationExecutor(context, httpClient);
		// The remote URL is the base string resource with "/notifications.json" appended. It is
		// built once here, so a later change to the resource needs a new adapter.
		mRemoteNotificationsUrl = context.getString(R.string.user_notifications_url) + REMOTE_NOTIFICATIONS_URL;
	}

	@Override
	public boolean sync(long lastSyncTimestamp) {
		boolean ret = false;

		// With no connection neither executor runs and the result is false, even on a first run
		// whose local read would need no network.
		if (!mConnectivityMonitor.isConnected()) {
			Ln.v("No data connection - cannot sync notifications");
		} else {
			Ln.v("performing notifcations sync...");

			ret = performNotificationSync();
		}

		return ret;
	}

	private boolean performNotificationSync() {
		SharedPreferences prefs = mContext.getSharedPreferences(PrefKeys.NOTIFICATION_SYNC_STORE, Context.MODE_PRIVATE);

		int currentVersion = prefs.getInt(PrefKeys.LOCAL_VERSION, VERSION_NONE);
		// Keeps the value read from preferences so the comparison below can tell whether either
		// executor raised it. With nothing stored it is -1, so any seeded version of 0 or more
		// counts as an update.
		int storedVersion = currentVersion;
		try {
			if (currentVersion == VERSION_NONE){
				currentVersion = mLocalExecutor.execute(LOCAL_NOTIFICATIONS_URL, new NotificationHandler(), currentVersion);
			}

			// The value returned by the remote executor becomes the version that is compared and
			// saved below.
			currentVersion = mRemoteExecutor.execute(mRemoteNotificationsUrl, new NotificationHandler(), currentVersion);
			// The version is saved only when it is higher than the stored one. For example, stored 5
			// and remote 7 saves 7, while remote 5 writes nothing. A version seeded from the local
			// file is saved too, so the local file is read only on the first sync.
			boolean hadUpdate = currentVersion > storedVersion;
			if (hadUpdate) {
				// commit writes before returning, so the new version is on disk before
				// notifications are set up.
				prefs.edit().putInt(PrefKeys.LOCAL_VERSION, currentVersion).commit();
			}

			// A fresh handler runs setup on every successful sync, not only after an update;
			// hadUpdate tells it which case applies.
			new NotificationHandler().setUpNotifications(mContext, hadUpdate);
			Ln.v("Notifications sync succesful!");
			return true;
		} catch (Exception e) {
			Ln.v(e, "Exception in NotificationService");
			Ln.v("FAILED notification sync");

		}

		return false;
	}

	/**
	 * Preference file and key names, plus a segment sentinel. Only NOTIFICATION_SYNC_STORE and
	 * LOCAL_VERSION are used in this class.
	 */
	public interface PrefKeys {
		public static final int SEGMENT_NONE = -999;
		public static final String NOTIFIED_SEGMENT = "notified.segment";
		public static final String NOTIFICATION_SYNC_STORE = "notification_sync";
		public static final String LOCAL_VERSION = "local_version";

		public static final String USER_CLICKED_LAST_NOTIFICATION = "user_clicked";
	}
}
