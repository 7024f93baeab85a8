/*
 * Builds an Apache HttpClient whose wait for a pooled connection, connect timeout and read timeout
 * are each 10000 ms.
 */
package cn.nornetro.upload.util;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetUtil {

	private static final String TAG = "NetUtil";

	public static HttpClient getHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		// This bounds the wait for a connection from the manager, separate from the connect
		// timeout below.
		ConnManagerParams.setTimeout(httpParams, 10000);
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		return new DefaultHttpClient(httpParams);
	}
}
