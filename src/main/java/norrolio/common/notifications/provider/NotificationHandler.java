/*
 * Parses notification JSON with Gson, saves accepted deployments in shared preferences, and later
 * posts a system notification chosen by the user's membership segment. apply stores the data as
 * JSON under a fixed key, and setUpNotifications reads that key back, parses it, maps the stored
 * membership status to a segment and posts that segment's title and message. After posting, it
 * records the segment's ordinal so the same segment is not notified again unless forced. Nothing
 * is posted until apply has stored a deployment.
 */
package norrolio.common.notifications.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import norrolio.gameconsole.core.models.UserMembershipState;
import norrolio.gameconsole.services.R;
import norrolio.gameconsole.sync.NotificationSyncAdapter.PrefKeys;
import norrolio.gameconsole.views.impl.Splash;

import roboguice.util.Ln;

public class NotificationHandler extends NotificationHandlingProvider {

	private static final String UserMembershipStatusRecordName = "membership.membershupState";

	private static final String PREFERENCES_MEMBERSHIP = "membership";
	private static final String NOTIFICATIONS_LOC = "current.notifications";

    /**
     * Separate from the base class's private field and set only by setUpNotifications.
     */
    private NotificationData mNotificationData;


	@Override
	public NotificationData parse(String serializedNotification) throws NotificationHandlingProvider.HandlerException
	{
		Gson gson = new Gson();
		try {
			// Gson returns null for null or empty input, which setUpNotifications treats as
			// nothing stored.
			return gson.fromJson(serializedNotification, NotificationData.class);
		} catch (JsonSyntaxException e) {
			// Only syntax errors are converted, and the Gson error is folded into the message text
			// rather than attached as the cause.
			throw new NotificationHandlingProvider.HandlerException("Could not handle notification " + e);
		}
	}
	
	@Override
	public void apply(Context context, NotificationData notificationData) 
	{

		Gson gson = new Gson();
		// The data is written back to JSON so setUpNotifications can parse it later with the same
		// method.
		String serializedNotification = gson.toJson(notificationData);
	
		SharedPreferences prefs = context.getSharedPreferences(PrefKeys.NOTIFICATION_SYNC_STORE, Context.MODE_PRIVATE);
		prefs.edit().putString(NOTIFICATIONS_LOC, serializedNotification).commit();
	}	
	
	@Override
	public void setUpNotifications(Context context, boolean force) throws NotificationHandlingProvider.HandlerException {
						
		SharedPreferences prefs = context.getSharedPreferences(PrefKeys.NOTIFICATION_SYNC_STORE, Context.MODE_PRIVATE);
		String serializedNotification = prefs.getString(NOTIFICATIONS_LOC, null);
		
		mNotificationData = parse(serializedNotification);

		// The default marks that no notification has been posted yet.
		int lastNotifiedSegment = prefs.getInt(PrefKeys.NOTIFIED_SEGMENT, PrefKeys.SEGMENT_NONE);
		NotificationData.Segment segment = getUserSegment(context);
		// With no notification stored, parse gives null data and nothing is posted. Otherwise a
		// notification is posted when forced, on the first run, or when the user's segment has
		// changed since the last post. Otherwise no repeat is posted.
		if (mNotificationData != null && (force || lastNotifiedSegment == PrefKeys.SEGMENT_NONE || lastNotifiedSegment != segment.ordinal())) {
			// Set up notification
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = NotificationFactory.getDefaultNotification(context,
					segment, mNotificationData);
			// The factory gives null when the segment has neither a title nor a message. Nothing
			// is recorded in that case, so a later call tries again.
			if (notification != null) {
				// The fixed id 0 makes each post replace the previous notification.
				notificationManager.notify(0, notification);
				prefs.edit().putInt(PrefKeys.NOTIFIED_SEGMENT, segment.ordinal()).commit();
			}
		}
	}

	private NotificationData.Segment getUserSegment(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_MEMBERSHIP, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a status name. When
		// nothing is stored, the default state's status is used.
		UserMembershipState.UserMembershipStatus memberShipStatus = UserMembershipState.UserMembershipStatus.valueOf(preferences
				.getString(
						UserMembershipStatusRecordName,
						UserMembershipState.DEFAULT.getMembershipStatus().toString()));
		
		// Any status not matched below stays NON_PAYING. For example, USER_OFFLINE_REGISTERED maps
		// to ACTIVE_PAYING.
		NotificationData.Segment segment = NotificationData.Segment.NON_PAYING;
		
		// NON_PAYING group.
		
		if (memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_INVALID_CREDENTIALS) ||
				memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_NO_SIM) ||
				memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_MEMBERSHIP_SUSPENDED) ||
				memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_LOGGED_IN_NOT_REGISTERED) ) {
			segment = NotificationData.Segment.NON_PAYING;
		}

		// ACTIVE_PAYING group.
		
		else if (memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_LOGGED_IN_REGISTERED) ||
				memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_OFFLINE_REGISTERED)) {
			segment = NotificationData.Segment.ACTIVE_PAYING;
		}
		
		// NOT_ACTIVE_PAYING group.
		
		else if (memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_OFFLINE_IN_REGISTERED_BEFORE_SUSPENSION)) {
			segment = NotificationData.Segment.NOT_ACTIVE_PAYING;
		}
		
		// NO_ACTIVATION group.
		
		else if (memberShipStatus.equals(UserMembershipState.UserMembershipStatus.USER_OFFLINE)) {
			segment = NotificationData.Segment.NO_ACTIVATION;
		}
		Ln.d("User membership status " + memberShipStatus.name() + " translated to segment " + segment.name());
		return segment;
	}
	
	private static class NotificationFactory{
		
		public static Notification getDefaultNotification(Context context,
				NotificationData.Segment segment, NotificationData notificationData){

			String contentTitle = parseText(notificationData.getSegmentTitle(segment));
			String contentText = parseText(notificationData.getSegmentMessage(segment));
			
			Notification notification = null;
			// A notification is built when either text exists; the missing one is passed as null.
			if (!(contentTitle == null && contentText == null)){
				int icon = R.drawable.icon;
				CharSequence tickerText = parseText(notificationData.getSegmentTitle(segment));
				long when = System.currentTimeMillis();
				notification = new Notification(icon, tickerText, when);
				Intent notificationIntent = new Intent(context, Splash.class);
				notificationIntent.putExtra(PrefKeys.USER_CLICKED_LAST_NOTIFICATION, true);
				// The extra lets the splash screen tell a launch from the notification, and
				// FLAG_ONE_SHOT lets the pending intent be used once.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
				// Auto-cancel removes the notification when the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			}

			return notification;
		}
		
		private static String parseText(String text){
			// Html markup is stripped to plain text, so "<b>Sale</b>" becomes "Sale".
			return text == null ? null : Html.fromHtml(text).toString();
		}
		
	}

}
