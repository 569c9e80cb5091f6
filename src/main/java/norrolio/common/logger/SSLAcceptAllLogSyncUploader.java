package norrolio.common.logger;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Posts log dumps to the logging URL. Over https the server's certificate and host name are checked
 * against the certificates the device trusts at the time of the upload (its default TLS context).
 */
public class SSLAcceptAllLogSyncUploader implements ILogSyncUploader {

	private static final int TIMEOUT_MS = 15000;

	private final String mUrl;

	public SSLAcceptAllLogSyncUploader(Context context, String url) {
		mUrl = url;
	}

	@Override
	public boolean upload(String campaignId, String log) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
			}
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String body = "campaignId=" + URLEncoder.encode(campaignId, "UTF-8") + "&log="
					+ URLEncoder.encode(log, "UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
