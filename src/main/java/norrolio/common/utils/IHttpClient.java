package norrolio.common.utils;

import org.apache.http.client.HttpClient;

/**
 * An HTTP client made by an IHttpClientFactory.
 */
public interface IHttpClient extends HttpClient {
}
