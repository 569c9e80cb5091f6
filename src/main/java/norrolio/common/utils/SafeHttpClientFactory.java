package norrolio.common.utils;

import android.content.Context;

import com.google.inject.Inject;

import java.io.IOException;

import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the console's HTTP clients: they send the console's User-Agent and refuse to send a request
 * (IOException) while there is no data connection.
 */
public class SafeHttpClientFactory implements IHttpClientFactory {
	private final IConnectivityMonitor mConnectivityMonitor;
	private final IUserAgentProvider mUserAgentProvider;

	@Inject
	public SafeHttpClientFactory(IConnectivityMonitor connectivityMonitor, Context context,
			IUserAgentProvider userAgentProvider) {
		mConnectivityMonitor = connectivityMonitor;
		mUserAgentProvider = userAgentProvider;
	}

	@Override
	public IHttpClient create() {
		SafeHttpClient client = new SafeHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), mUserAgentProvider.getUserAgent());
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws IOException {
				if (!mConnectivityMonitor.isConnected()) {
					throw new IOException("No data connection - " + request.getRequestLine() + " not sent");
				}
			}
		}, 0);
		return client;
	}

	private static class SafeHttpClient extends DefaultHttpClient implements IHttpClient {
	}
}
