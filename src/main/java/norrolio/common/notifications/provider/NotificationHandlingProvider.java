package norrolio.common.notifications.provider;

import android.content.Context;

import java.io.IOException;

import roboguice.util.Ln;

/**
 * 
 * An implementation of this class is responsible for
 * 1. Parsing a JSON notifications packet.
 * 2. Setting up notifications in the app.
 *
 */
public abstract class NotificationHandlingProvider {
	
	/**
	 * @param serializedNotification the notification deployment in JSON format.
	 * @throws HandlerException for any problem.
	 */
	public abstract NotificationData parse(String serializedNotification) throws HandlerException;
	
	public abstract void setUpNotifications(Context context, boolean force)
			throws HandlerException;
	
    public abstract void apply(Context context, NotificationData notificationData);
	    
	/**
	 * This field is set only by parseAndApply. NotificationHandler keeps its own separate field,
	 * which setUpNotifications fills.
	 */
	private NotificationData mNotificationData;

	/**
	 * Returns the incoming version only if it is strictly newer. For example, present 3 and
	 * incoming 5 applies and returns 5. Incoming 3 or 2 skips apply and returns 3.
	 */
	public int parseAndApply(Context context, String serializedNotification, int version) throws HandlerException{
		
		// The parsed data is stored before the version check, so getNotificationData reflects the
		// last parsed packet even when it is not applied.
		setNotificationData(parse(serializedNotification));
		int newVersion = getNotificationData().getVersion();
		Ln.d("NotificationHandler Found present version " + version + " and incoming version " + newVersion);
		// Check if the notification not already applied: Load and apply only if this is a new version!
		if (getNotificationData().getVersion() > version) {
			apply(context, getNotificationData());
			version = newVersion;
		}
		return version;
	}
    
	public NotificationData getNotificationData() { return mNotificationData; }
	
	protected void setNotificationData(NotificationData notificationData) 
	{
		this.mNotificationData = notificationData;
	}
	
	/**
	 * 
	 * For internal errors.
	 * 
	 *
	 */
	public static class HandlerException extends IOException{
		
		private static final long serialVersionUID = 1L;
		
		public static final String DEFAULT_MASSAGE = "Could not handle notification ";
		
		public HandlerException(String message){
			super(message);
		}
				
		/**
		 * The cause is attached through initCause, which may be set only once per exception.
		 */
		public HandlerException(String message, Throwable throwable)
		{ 
			super(message);
			initCause(throwable);
		}

		@Override 
		public String toString() 
		{ 
			// The class name is left out: this returns the message alone, or "message: cause".
			return getCause() == null ? getLocalizedMessage() : 
			getLocalizedMessage() + ": " + getCause();
		}
	}
}
