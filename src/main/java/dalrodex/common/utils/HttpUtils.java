/*
 * Helpers over Apache HttpClient for GET requests with UTF-8-encoded query parameters, headers and
 * one combined Cookie header, for downloading a URL's body as a string or bytes, for checking
 * Last-Modified with HEAD, and for adding query parameters to URLs. The download and HEAD methods
 * each get a fresh client from the factory. Both download methods go through a helper that returns
 * the entity only on status 200. Errors are logged through Ln and become null or true rather than
 * being thrown, and the class keeps no state.
 */
package dalrodex.common.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.StreamUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.util.EntityUtils;

import roboguice.util.Ln;

public class HttpUtils {

    /**
     * Passes null headers, so no extra request headers are set.
     */
    public static HttpResponse executeHttpGet(HttpClient httpClient, String path, String hostName, Hashtable<String, Object> parameters, Hashtable<String,String> cookies) throws IOException, ClientProtocolException {
    	return HttpUtils.executeHttpGet(httpClient, path, hostName, parameters, cookies, null);
    }
    
    public static HttpResponse executeHttpGet(HttpClient httpClient, String path, String hostName, Hashtable<String, Object> parameters, Hashtable<String,String> cookies, Hashtable<String,String> headers) throws IOException, ClientProtocolException {
        String params = "";
        // Hashtable enumeration order is unspecified, so the order of parameters in the query can
        // vary between runs. Values are UTF-8 encoded through toString, while keys are used as
        // given.
        Enumeration<String> e = parameters.keys();
	    while (e.hasMoreElements()) {
	        String key = e.nextElement();    
	        Object value = parameters.get(key);      
	        params += key + "=" + URLEncoder.encode(value.toString(), "UTF-8");
	        // Adds '&' only when another key follows. For example, {a=1, b="x y"} gives
	        // "a=1&b=x+y", or the same pairs in reverse order.
	        if (e.hasMoreElements())
	        	params += "&";
	    }
	    
        // With no parameters, params is still the initial empty literal, so the path is used
        // without a '?'.
        String finalPath = (params!="" ? path+"?"+params : path);
	    // hostName and path are joined directly, so hostName must carry the scheme and the two
	    // must fit together without a missing or doubled slash.
	    HttpGet httpget = new HttpGet(hostName+finalPath);
	    
	    if (headers != null) {
		    e = headers.keys();
		    while (e.hasMoreElements()) {
		        String key = e.nextElement();
		        String value = headers.get(key);
		        // setHeader replaces any earlier header with the same name.
		        httpget.setHeader(key, value);
		    }
	    }
	    
	    if (cookies != null) {
		    Enumeration<String> iter = cookies.keys();
		    String cookie = "";
		    while (iter.hasMoreElements()) {
		        String key = iter.nextElement();
		        String v = cookies.get(key);
		        // Each pass rebuilds the joined string and replaces the Cookie header, so the last
		        // pass leaves a single header such as "a=1; b=2". Cookie values are not encoded.
		        cookie += (cookie.length() > 0 ? "; " : "") + key+"="+v;
		        httpget.setHeader("Cookie", cookie);
		    }
	    }
       
	    // The caller owns the response and must consume its entity to release the connection.
	    return httpClient.execute(httpget);
	}

    public static String downloadContentAsString(IHttpClientFactory httpClientFactory, String fullUrl){
        try {
            // Returns null when the helper finds no 200 entity or when reading the content throws.
            HttpEntity e = getValidHttpEntity(httpClientFactory, fullUrl);
            if (e != null)
                return StreamUtils.readToEnd(e.getContent());
        } catch (Exception e) {
            Ln.v(e, "error downloading url %s as string", fullUrl);
        }
        return null;
    }

    public static byte[] downloadContentAsBytes(IHttpClientFactory httpClientFactory, String fullUrl) {
        try{
            HttpEntity e = getValidHttpEntity(httpClientFactory, fullUrl);
            if (e != null)
                return StreamUtils.readAllBytes(e.getContent());
        } catch (Exception e) {
            Ln.v(e, "error downloading url %s as bytes", fullUrl);
        }
        return null;
    }

    /**
     * Returns false only for a 200 response whose Last-Modified parses to a time no later than
     * timeFrame (epoch milliseconds). For example, Last-Modified at 1000 ms with timeFrame 1000
     * gives false, while timeFrame 999 gives true. Every failure, missing header or odd status
     * falls through to true, so callers fetch again.
     */
    public static boolean hasChangedSince(IHttpClientFactory httpClientFactory, String fullUrl, long timeFrame) {
        try {
            HttpHead httpHead = new HttpHead(fullUrl);
    		Ln.v("HTTP HEAD: %s", fullUrl);
    		HttpClient httpClient = httpClientFactory.create();           
            HttpResponse response = httpClient.execute(httpHead);
            
            // Only 200 is inspected; a 304 or any other status is logged and treated as changed.
            if (response.getStatusLine().getStatusCode() == 200) {
            	Header header;
            	try {
	            	header = response.getFirstHeader("Last-Modified");
            	}
            	catch (UnsupportedOperationException e) {
            		return true;
            	}
            	if (header == null)
            		Ln.v("No Last-Modified header - can't say if URL changed...");
            	else {
            		Ln.v("HTTP Last-Modified header: %s", header.getValue());
            		try {
            			Date d = DateUtils.parseDate(header.getValue());
            			return d.getTime() > timeFrame;
            		}
            		catch (DateParseException e) {
            			Ln.v("Invalid Last-Modified format in HTTP HEAD on: %s", fullUrl);
            		}
            	}
            }
            else
            	Ln.v("Performed HTTP HEAD on: %s and got: HTTP %d", fullUrl, response.getStatusLine().getStatusCode());
        } catch (ClientProtocolException e) {
            Ln.v(e, "could not get a valid http entity - protocol exception");
        } catch (IOException e) {
        	Ln.v(e, "could not get a valid http entity - IO exception");
        }
        
        return true;
    }

    /**
     * Returns null on a non-200 status (its body consumed, which releases the connection) or any
     * protocol or IO error. Callers read the entity's content themselves.
     */
    private static HttpEntity getValidHttpEntity(IHttpClientFactory httpClientFactory, String fullUrl) {
        try {
            HttpGet httpGet = new HttpGet(fullUrl);
            Ln.v("getting url - %s", fullUrl);
            HttpClient httpClient = httpClientFactory.create();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK){
                Ln.v("Expected 200 http status code. %d received", statusCode);
                EntityUtils.consume(response.getEntity());
                return null;
            }
            return response.getEntity();

        } catch (ClientProtocolException e) {
            Ln.v(e, "could not get a valid hettp entity - protocol exception");
        } catch (IOException e) {
            Ln.v(e, "could not get a valid hettp entity - IO exception");
        }
        return null;
    }

    public static String addQueryParam(String url, String name, String value)
    {
        try {
            // A URL that does not parse is returned unchanged because the exception is swallowed.
            URI uri = new URI(url);

            // Name and value go in raw; the multi-argument URI constructor quotes illegal
            // characters, so "a b" becomes "a%20b".
            String query = String.format("%s=%s", name, value);
            if ((uri.getQuery() != null) && (uri.getQuery().length() != 0)) {
                query = String.format("%s&%s", uri.getQuery(), query);
            }

            // Rebuilding from the authority keeps user info and port, and the fragment is carried
            // over too.
            URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());
            url = newUri.toString();
        } catch (URISyntaxException e) {}

        return url;
    }

    // Appends a timestamp parameter so caches see a new URL each time.
    public static String dontCacheUrl(String url) {
        return addQueryParam(url, "_", Long.toString(System.currentTimeMillis()));
    }
}
