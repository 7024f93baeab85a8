/*
 * Builds the HTTP endpoints of the speech server and keeps the server base URL in a shared
 * preferences file opened in multi-process mode. Methods taking a Context append a fixed path to
 * the stored base URL, or to the default when none is stored. Overloads taking a String keep only
 * the host of the given address, so any port or path in it is dropped.
 */
package com.lenovo.lasf.speech;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;

public class LasfConstant
{
	public static final String DEFAULT_SERVER_BASE_ADDR = "http://asr-server.example";

	protected static final String TAG = "LasfConstant";

	public static final String SP_NAME = "lasf_settings";
	public static final String KEY_WEB_ENGIN_SERVER_URL = "key_web_engine_server_url";

	public static final String KEY_UID="uid";
	static final String KEY_UPLOAD_ID = "key_upload_id";

	static final String KEY_CONTACTSEXPEND = "key_contactsexpend";
	
	public static String LASF_DEV = "lenovo.rt.urc.sdk";
	
	@TargetApi(14)
	public static void setLasfServerBaseUrl(Context context,String lasfServerUrl)
	{
		SharedPreferences shareds = context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
		// The value is concatenated with an empty string, so a null argument is stored as the text
		// "null"; commit writes synchronously.
		shareds.edit().putString(KEY_WEB_ENGIN_SERVER_URL,"" + lasfServerUrl).commit();
	}

	@TargetApi(14)
	public static String getLasfServerBaseUrl(Context context)
	{
		SharedPreferences shareds = context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
		// The default is returned only when the key is absent; a stored "null" or empty value is
		// returned as it is.
		return shareds.getString(KEY_WEB_ENGIN_SERVER_URL,DEFAULT_SERVER_BASE_ADDR);
	}

	public static String URI_CONNECT(Context context)
	{
		return getLasfServerBaseUrl(context) + "/lasf/connect";
	}

	public static String URI_SYNC_CONTACT(Context context)
	{
		return getLasfServerBaseUrl(context) + "/lasf/sync/contacts";
	}

	public static String URL_ASR(Context context)
	{
		return getLasfServerBaseUrl(context) + "/lasf/asr";
	}
	
	public static String URL_ASR(String ipOrHost)
	{
		String host = ipOrHost;
		if(!host.startsWith("http://"))
		{
			host = "http://" + host;
		}
		try
		{
			URL url = new URL(host);
			host = url.getHost();
			host = "http://" + host + "/lasf/asr";
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
		return host;
	}
	
	public static String URL_POSTPcm(String ipOrHost)
	{
		String host = ipOrHost;
		if(!host.startsWith("http://"))
		{
			host = "http://" + host;
		}
		try
		{
			URL url = new URL(host);
			host = url.getHost();
			// Same host-only rule as URL_ASR, with the path for posting PCM.
			host = "http://" + host + "/lasf/asr/rvd";
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
		return host;
	}
	

	public static String URL_PING(Context context)
	{
		return getLasfServerBaseUrl(context) + "/lasf/ping";

	}
	
	public static String URL_PING(Context context,String ipOrHost)
	{
		String host = ipOrHost;
		if(!host.startsWith("http://"))
		{
			host = "http://" + host;
		}
		try
		{
			URL url = new URL(host);
			host = url.getHost();
			// Same host-only rule as URL_ASR, with the ping path.
			host = "http://" + host + "/lasf/ping";
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
		return host;

	}
	
	public static String URL_LOG(Context context)
	{
		return getLasfServerBaseUrl(context) + "/lasf/asr/log";
	}

}
