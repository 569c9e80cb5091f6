package norrolio.common.notifications.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import norrolio.common.notifications.provider.NotificationHandlingProvider;
import norrolio.common.utils.StreamUtils;

import roboguice.util.Ln;

public class LocalNotificationExecutor implements INotificationExecutor {

	private Context mContext;

	public LocalNotificationExecutor(Context context) {
		mContext = context;
	}
	/**
	 * @param	assets				The local address of the notification in the application's
	 * 							assets directory.
	 * @param	handler				The handler used to parse the notification.
	 * @param	version				The notification version currently existing in the app.
	 * @return				 		The newly extracted notification version, or the given version if it is not newer.
	 */
	@Override
	public int execute(String assets,
							  NotificationHandlingProvider handler, int version) throws NotificationHandlingProvider.HandlerException {
		// If the asset cannot be opened or read, this throws HandlerException.
		String input = getSerializedLocalNotifications(assets);
		try {
			Ln.v("LocalNotificationExecutor" + " attempting notification");
			return handler.parseAndApply(mContext, input, version);
		} 
		catch (NotificationHandlingProvider.HandlerException e) {
			// The exception is only logged at debug level and is rethrown unchanged.
			Ln.d("LocalNotificationExecutor" + " got and rethrew: " + e);
			throw e;
		}

	}

	/**
	 * Throws HandlerException, with the IOException as its cause, when the asset is missing or
	 * unreadable.
	 */
	private String getSerializedLocalNotifications(String localNotificationsUrl) throws NotificationHandlingProvider.HandlerException {

		String serializedNotifications = null;
		try {
			InputStream stream = mContext.getAssets().open(
					localNotificationsUrl);
			serializedNotifications = StreamUtils.readToEnd(stream);
		} catch (IOException e) {
			throw new NotificationHandlingProvider.HandlerException(NotificationHandlingProvider.HandlerException.DEFAULT_MASSAGE + localNotificationsUrl, e);
		}

		return serializedNotifications;
	}
}
