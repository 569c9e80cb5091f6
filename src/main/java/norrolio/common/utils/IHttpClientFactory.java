/*
 * Source of the console's HTTP clients, so callers need not build their own.
 */
package norrolio.common.utils;

public interface IHttpClientFactory {
	IHttpClient create();
}
