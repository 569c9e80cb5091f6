package norrolio.common.notifications.io;

import norrolio.common.notifications.provider.NotificationHandlingProvider;

/**
 * Implementations fetch a serialized notification from the source, pass it to
 * handler.parseAndApply, and report failures as HandlerException.
 */
public interface INotificationExecutor {
	
	/**
	 * Executes the notification flow.
	 * 
	 * @param source The location or address of the notification, depending on the implementation.
	 * @param handler The handler for the notification.
	 * @param version The current notification version.
	 * @return The resulting notification version.
	 */
	public int execute(String source, NotificationHandlingProvider handler, int version) throws NotificationHandlingProvider.HandlerException;
}
