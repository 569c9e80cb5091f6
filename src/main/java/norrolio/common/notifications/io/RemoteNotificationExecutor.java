package norrolio.common.notifications.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import norrolio.common.notifications.provider.NotificationHandlingProvider;
import norrolio.common.utils.IHttpClient;
import norrolio.common.utils.StreamUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import roboguice.util.Ln;

public class RemoteNotificationExecutor implements INotificationExecutor {

	private final IHttpClient mHttpClient;
	private Context mContext;
	
	public RemoteNotificationExecutor(Context context, IHttpClient client) {
		mHttpClient = client;
		mContext = context;
	}

	/**
	 * @param	remoteUrl			The HTTP address of the notification.
	 * @param	handler				The handler used to parse the notification.
	 * @param	currentVersion		The notification version currently existing in the app.
	 * @return				 		The newly extracted notification version, or the given version if it is not newer.
	 */
	@Override
	public int execute(String remoteUrl, NotificationHandlingProvider handler, int currentVersion)
			throws NotificationHandlingProvider.HandlerException {
		
		final HttpUriRequest request = new HttpGet(remoteUrl); 

		try {
			HttpResponse response = mHttpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
				
			// Any status other than 200, including other 2xx codes, fails; its body is consumed first,
			// which releases the client's connection for the next request.
			if (statusCode != 200) {// 200(OK)
					EntityUtils.consume(response.getEntity());
					throw new NotificationHandlingProvider.HandlerException("Unexpected server response " + response.getStatusLine()
						+ " for " + request.getRequestLine());
			}

			InputStream inputStream = response.getEntity().getContent();
			// The inner finally closes the body stream whether parsing succeeds or throws.
			try {
				Ln.v("RemoteNotificationExecutor" + " attempting notification");
				
				return handler.parseAndApply(mContext, StreamUtils.readToEnd(inputStream), currentVersion);
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}

		} catch (NotificationHandlingProvider.HandlerException e) {
			Ln.d("RemoteNotificationExecutor" + " got and rethrew: " + e);
			throw e;
		} catch (IOException e) {
			throw new NotificationHandlingProvider.HandlerException(
					"Problem reading remote response for "
							+ request.getRequestLine(), e);
		}
	}
}
