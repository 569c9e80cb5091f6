/*
 * Each create() call builds a new client: a scheme registry with plain http on port 80 and TLS on
 * 443, the User-Agent from the provider, and a connectivity check that runs before each request is
 * sent. TlsSocketFactory gives the https scheme its sockets and sets host name checking on each
 * one before the handshake. No client state is shared, so callers own and shut down the clients
 * they get.
 */
package norrolio.common.utils;

import android.content.Context;

import com.google.inject.Inject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import norrolio.gameconsole.services.IConnectivityMonitor;
import norrolio.gameconsole.services.IUserAgentProvider;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the console's HTTP clients: they send the console's User-Agent and refuse to send a request
 * (IOException) while there is no data connection. https goes through the JDK's TLS sockets, with
 * its trusted certificates and host name check: the older org.apache.http.conn.ssl.SSLSocketFactory
 * that Android's own classes carry cannot serve this DefaultHttpClient.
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
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", 443, new TlsSocketFactory()));
		// BasicClientConnectionManager holds one connection at a time, so each client suits one
		// thread; share it between threads and requests fail.
		SafeHttpClient client = new SafeHttpClient(new BasicClientConnectionManager(schemes));
		HttpProtocolParams.setUserAgent(client.getParams(), mUserAgentProvider.getUserAgent());
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws IOException {
				if (!mConnectivityMonitor.isConnected()) {
					// The request line names the request that was held back.
					throw new IOException("No data connection - " + request.getRequestLine() + " not sent");
				}
			}
		}, 0);
		return client;
	}

	private static class SafeHttpClient extends DefaultHttpClient implements IHttpClient {
		SafeHttpClient(BasicClientConnectionManager connectionManager) {
			super(connectionManager);
		}
	}

	private static class TlsSocketFactory implements SchemeLayeredSocketFactory {
		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			// An unconnected socket; host name checking is set now so that the later handshake
			// enforces it.
			return verifyingHostName((SSLSocket) SSLSocketFactory.getDefault().createSocket());
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpParams params) throws IOException {
			// The connection operator may pass a socket from createSocket; null means one is made
			// here.
			SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket(params));
			if (localAddress != null) {
				sslSocket.bind(localAddress);
			}
			// HttpConnectionParams give 0 when unset, which Socket.connect treats as no timeout.
			sslSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// An explicit handshake makes certificate or host name mismatches fail here, as an
			// SSLException, before any request bytes are written.
			sslSocket.startHandshake();
			return sslSocket;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			// Wraps an already connected plain socket, as for a proxy tunnel; autoClose true
			// closes that socket along with the TLS one.
			SSLSocket sslSocket = verifyingHostName((SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true));
			sslSocket.startHandshake();
			return sslSocket;
		}

		@Override
		public boolean isSecure(Socket socket) {
			// Every socket this factory makes is TLS, so the answer does not depend on the socket.
			return true;
		}

		private static SSLSocket verifyingHostName(SSLSocket socket) {
			SSLParameters sslParams = socket.getSSLParameters();
			// "HTTPS" makes the TLS handshake check that the server certificate names the host
			// that was connected to.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(sslParams);
			return socket;
		}
	}
}
