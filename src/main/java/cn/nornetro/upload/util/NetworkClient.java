/*
 * Sends HTTP GET and POST requests through one static DefaultHttpClient shared by every caller,
 * and holds URL strings for the ASRStore servlets. The constructor builds a pooled, retrying
 * client from initParams. sendRequest, however, replaces it with a plain client on each call, then
 * dispatches on the method code to executeGetRequest or executePostRequest. The raw HttpResponse
 * is returned, and reading its body is left to the caller.
 */
package cn.nornetro.upload.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class NetworkClient {
	static final String TAG = "NetworkClient";
	/**
	 * Method codes for sendRequest. Any other value makes it return null without sending anything.
	 */
	public static final int HTTP_REQUEST_METHOD_GET = 10;
	public static final int HTTP_REQUEST_METHOD_POST = 11;
	/**
	 * Milliseconds. sendRequest uses a third of it, 10000 ms.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;

	protected Context mContext;
	/**
	 * Static, so constructing any NetworkClient or calling sendRequest replaces the client that
	 * every other caller uses.
	 */
	private static DefaultHttpClient client;
	public static String currentUrl = null;

	public NetworkClient() {
		HttpParams params = initParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Maps http to port 80 with plain sockets and https to port 443 with the default SSL
		// socket factory.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// The thread-safe manager lets several threads share the client, within the pool limits
		// set in initParams (20 in total, 20 per route).
		ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		client = new DefaultHttpClient(clientConnectionManager, params);
		// Retries a failed request up to 3 times. true allows a retry even after the request was
		// fully sent.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3,
				true));
	}

	/**
	 * Called by the constructor; being protected, a subclass can override it to change the client
	 * settings.
	 */
	protected HttpParams initParams() {
		HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Default connection & socket timeout 30s
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params,
				DEFAULT_SOCKET_BUFFER_SIZE);

		// Set HttpClient properties
		HttpClientParams.setRedirecting(params, false);

		// Set HTTP protocol properties
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
		// Bodies are sent at once, without waiting for a 100-continue reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		ConnManagerParams.setMaxTotalConnections(params, 20);
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(20));
		return params;
	}

	public interface ResponseHandler<T> {
		T handleResponse(InputStream in) throws Exception;
	}

	public static class DefaultResponseHandler implements
			NetworkClient.ResponseHandler<String> {
		/**
		 * Ignores the stream and returns an empty string.
		 */
		public String handleResponse(InputStream in) throws Exception {
			return "";
		}
	}

	/**
	 * Logs the URL, headers and full body, then adds each header whose key is non-null. A null
	 * entity sends a POST with no body; otherwise the text is encoded as UTF-8.
	 */
	protected static HttpResponse executePostRequest(String url,
			Map<String, String> mHeaders, String entity) throws ClientProtocolException,
			IOException {
		Log.i(TAG, "enter executePostRequest,url:" + url + ",headers:"
				+ mHeaders + ",body:" + entity);
		HttpPost post = new HttpPost(url);
		if (mHeaders != null && mHeaders.size() > 0) {
			Iterator<Map.Entry<String, String>> httpHeaderIterator = mHeaders.entrySet().iterator();
			while (httpHeaderIterator.hasNext()) {
				Map.Entry<String, String> httpHeader = httpHeaderIterator.next();
				if (httpHeader.getKey() != null) {
					post.addHeader(httpHeader.getKey(), httpHeader.getValue());
				}
			}
		}
		if (entity != null) {
			StringEntity entityPost = new StringEntity(entity, HTTP.UTF_8);
			post.setEntity(entityPost);
		}
		return client.execute(post);
	}

	protected static <T> HttpResponse executeGetRequest(String url,
			Map<String, String> mHeaders, ResponseHandler<T> responseHandler)
			throws ClientProtocolException, IOException {
		Log.i(TAG, "enter executeGetRequest,url:" + url + ",headers:"
				+ mHeaders);
		// The URL is trimmed here but not in executePostRequest.
		HttpGet get = new HttpGet(url.trim());
		if (mHeaders != null && mHeaders.size() > 0) {
			Iterator<Map.Entry<String, String>> httpHeaderIterator = mHeaders.entrySet().iterator();
			while (httpHeaderIterator.hasNext()) {
				Map.Entry<String, String> httpHeader = httpHeaderIterator.next();
				if (httpHeader.getKey() != null) {
					get.addHeader(httpHeader.getKey(), httpHeader.getValue());
				}
			}
		}
		return client.execute(get);
	}

	/**
	 * 
	 * @param url
	 *            url
	 * @param headers
	 *            headers
	 * @param entity
	 *            one string.
	 * @param httpReqestMethod
	 *            type of behavior
	 * @return
	 * @throws ClientProtocolException
	 *             ClientProtocolException
	 * @throws IOException
	 *             IOException
	 */
	public static synchronized HttpResponse sendRequest(String url,
			Map<String, String> headers, String entity, int httpReqestMethod)
			throws ClientProtocolException, IOException {

		HttpResponse httpResponse = null;

		Log.i(TAG, "begin send http request,type is " + httpReqestMethod);
		// Every call replaces the shared client with a plain DefaultHttpClient and uses it before
		// another call can, as the method is synchronized. The pool, retry
		// handler and parameters set up in the constructor no longer apply after this. Timeouts
		// here are 30000 / 3 = 10000 ms.
		client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(),
				DEFAULT_TIMEOUT / 3);
		HttpConnectionParams.setSoTimeout(client.getParams(),
				DEFAULT_TIMEOUT / 3);
		// GET passes a null handler and ignores entity; only POST sends it.
		switch (httpReqestMethod) {
		case HTTP_REQUEST_METHOD_GET:
			httpResponse = executeGetRequest(url, headers, null);
			break;
		case HTTP_REQUEST_METHOD_POST:
			httpResponse = executePostRequest(url, headers, entity);
			break;
		}
		return httpResponse;
	}

	@SuppressWarnings("deprecation")
	public static OutputStream doPostWithObject(String url, final Object obj) {
		ContentProducer contentProducer = new ContentProducer() {

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				ObjectOutputStream oos = new ObjectOutputStream(outstream);
				oos.writeObject(obj);
				oos.flush();
				oos.close();
			}
		};
		return null;
	}

	public static class ServerInterfaceURL {
		private static final String ASR_SCHEMA = "http";
		private static final String ASR_SERVER_NAME = "ASRStore";
		private static final String ASR_SERVER_TYPE_USER = "UserServlet?source=phone";
		private static final String ASR_SERVER_TYPE_RECONIZE = "ReconizeServlet?source=phone";
		private static final String ASR_SERVER_TYPE_EXPAND = "ExpandServlet?source=phone";
		private static final String ASR_SERVER_TYPE_UPLOAD_PCM = "UploadServlet?method=uploadPcm&source=phone";
		public static final String ASR_SERVER_URL_USER = String.format(
				"%s://%s/%s/%s", ServerInterfaceURL.ASR_SCHEMA, "$",
				ServerInterfaceURL.ASR_SERVER_NAME,
				ServerInterfaceURL.ASR_SERVER_TYPE_USER);
		public static final String ASR_SERVER_URL_RECONIZE = String.format(
				"%s://%s/%s/%s", ServerInterfaceURL.ASR_SCHEMA, "$",
				ServerInterfaceURL.ASR_SERVER_NAME,
				ServerInterfaceURL.ASR_SERVER_TYPE_RECONIZE);
		/**
		 * Built from the ExpandServlet path.
		 */
		public static final String ASR_SERVER_URL_GETTEXT = String.format(
				"%s://%s/%s/%s", ServerInterfaceURL.ASR_SCHEMA, "$",
				ServerInterfaceURL.ASR_SERVER_NAME,
				ServerInterfaceURL.ASR_SERVER_TYPE_EXPAND);

		/**
		 * Adds method=uploadPcm ahead of source=phone in the query.
		 */
		public static final String ASR_SERVER_URL_UPLOAD_PCM = String.format(
				"%s://%s/%s/%s", ServerInterfaceURL.ASR_SCHEMA, "$",
				ServerInterfaceURL.ASR_SERVER_NAME,
				ServerInterfaceURL.ASR_SERVER_TYPE_UPLOAD_PCM);
	}
}
