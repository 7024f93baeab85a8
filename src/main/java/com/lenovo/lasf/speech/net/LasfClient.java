/*
 * Sends speech-service HTTP requests: a gzipped log upload, chunked speech recognition posts, PCM
 * uploads, a connect call that obtains and stores a user id, and a contact-list sync. Several
 * calls build form fields, often from a fresh PostParam, then append a timestamp, device id and
 * derived key through useKeyAndSecret, and send them through request, which opens and closes its
 * own client per call. Recognition posts instead share the static asrHttpCilent: asr creates it
 * lazily, requestForAsr reuses it across the packets of one utterance and discards it after the
 * last packet or on any failure. Packets after the first go to the address recorded in
 * lastUseAsrAddr.
 */
package com.lenovo.lasf.speech.net;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.LasfConstant;
import com.lenovo.lasf.util.LasfLogger;
import com.lenovo.lasf.util.SPUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class LasfClient {
	private static final String TAG = "LasfClient";
	private static final boolean DBG = true;
	
	static AndroidHttpClient asrHttpCilent; // 用于asr请求
	/**
	 * Set by every call of the address overload of asr; read by the list overload for packets
	 * after the first, so those follow the server chosen for packet 1.
	 */
	private static String lastUseAsrAddr;
	
	/**
	 * Builds a new client on each call with 15 000 ms connect and read timeouts; the caller owns
	 * it and must close it.
	 */
	public static AndroidHttpClient getDefaultHttpCilent() {
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("android client");  
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15 * 1000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15 * 1000);
        return httpClient;
       }
	
	/**
	 * Compresses the JSON with gzip, wraps the bytes in LasfLogHttpEntity and posts them to the
	 * log URL; every failure is printed or logged and swallowed, so callers never see an error.
	 */
	public static void log(String jsonBody) {
		byte[] acsJsonStrGzippedBytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			 gzip = new GZIPOutputStream(baos);
			gzip.write(jsonBody.getBytes("UTF-8"));
			// finish() writes the gzip trailer before the buffer is read; without it the bytes
			// would be an incomplete stream.
			gzip.finish();
			acsJsonStrGzippedBytes = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				gzip.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		try { //Post request
			LasfLogHttpEntity me = new LasfLogHttpEntity(new ByteArrayInputStream(acsJsonStrGzippedBytes));
			LasfLogger.i(TAG, jsonBody);
			HttpPost httpPost = new HttpPost(LasfConstant.URL_LOG(TheApplication.getInstance()));
			httpPost.setHeader("Connection", "close");
			httpPost.setEntity(me);
			String responseContent = request(httpPost, jsonBody);
			LasfLogger.i(TAG, "reponse:::::" + responseContent);
		} catch (Exception e) {
			e.printStackTrace();
			LasfLogger.i(TAG, "" + e.getMessage());
		}
				
		
	}
	
	/**
	 * Packet 1 (pidx == 1) tries each listed ip in order and moves on only when the attempt times
	 * out on the socket; any other exception ends the loop and reaches the caller. If every ip
	 * times out, the default address from the context is used and its failure propagates. Later
	 * packets skip the list and use lastUseAsrAddr, e.g. if ip 1 timed out and ip 2 answered
	 * packet 1, packets 2, 3, ... are built from the address recorded for ip 2.
	 */
	public static String asr(final Context context, List<String> ips, String domain, long uid,
			boolean isLast, byte[] dataBuffer, int pidx, long ixid) throws Exception {
		if(pidx == 1) {
			for(String ip: ips) {
				String addr = LasfConstant.URL_ASR(ip);
				try {
					return asr(context, addr, domain, uid, isLast, dataBuffer, pidx, ixid);
				}  catch(SocketTimeoutException ex) {
					Log.i(TAG, "fail use server: " + ip, ex);
				}
			}
			String defaultAddr = LasfConstant.URL_ASR(context);
			return  asr(context, defaultAddr, domain, uid, isLast, dataBuffer, pidx, ixid);
		} else {
			String addr = LasfConstant.URL_ASR(lastUseAsrAddr);
			return  asr(context, addr, domain, uid, isLast, dataBuffer, pidx, ixid);
		}
	}
	/**
	 * Posts one audio packet with its form fields and returns the server's response text.
	 */
	public static String asr(final Context context, String suggestServerAddr, String domain, long uid,
			boolean isLast, byte[] dataBuffer, int pidx, long ixid) throws Exception {
		// A new client is made only on first use or after requestForAsr discarded the old one;
		// otherwise the packets of one utterance share a connection.
		if (asrHttpCilent == null)
			asrHttpCilent = getDefaultHttpCilent();
		
		// Recorded before sending, so even an attempt that fails becomes the address later packets
		// use.
		lastUseAsrAddr = suggestServerAddr;
		try {
			PostParam pp = new PostParam();
			pp.uid = uid;
			pp.pidx = pidx;
			pp.ixid = ixid;
			// over=1 marks the final packet; PostParam defaults it to 0.
			if (isLast)
				pp.over = 1;
			List<NameValuePair> nvps = pp.toFormParams();
			useKeyAndSecret(nvps);
			// Without a domain the scene is "iat"; with one it is "cmd" and the domain goes in
			// "vdm". These are appended after the sce and vdm entries toFormParams already added,
			// so the form carries both.
			if(null == domain || domain.length() == 0){
				nvps.add(new BasicNameValuePair("sce", "iat"));
			}else{
				nvps.add(new BasicNameValuePair("sce", "cmd"));
				nvps.add(new BasicNameValuePair("vdm", domain + ""));
			}
			
			// The form is URL-encoded into one string and carried inside the entity together with
			// the audio bytes rather than as a form entity.
			String form = URLEncodedUtils.format(nvps, "UTF-8");
			HttpPost httpPost = new HttpPost(suggestServerAddr);
			// Only the last packet asks the server to close the connection, matching requestForAsr
			// releasing the shared client after it.
			if(isLast)
				httpPost.setHeader("Connection", "close");
			LasfAsrHttpEntity entity = new  LasfAsrHttpEntity(form, dataBuffer);
			httpPost.setEntity(entity);
			LasfLogger.d(
					TAG,
					"call asr(domain=" + domain +"uid=" + uid + ", isLast=" + isLast + ", databuffer[len]="						
							+ dataBuffer.length + ", pidx=" + pidx + ", ixid=" + ixid + "\r\n"); 
			Log.i(TAG, "params:"+form);
			return requestForAsr(httpPost, isLast);
		} catch (Exception e) {
			throw e;
		}
	}
	
	private static String getDeviceId()
	{
		return Settings.Secure.getString(TheApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID); 
	}
	/**
	 * Uploads a recorded PCM clip with its recognized text as multipart parts, signed with the
	 * same timestamp-derived key scheme, and sends it through request on a fresh client.
	 */
	public static String postPcm(String url, byte[] pcmBytes, String asrResult, long ixid) throws Exception {
		if (asrHttpCilent == null)
			asrHttpCilent = getDefaultHttpCilent();
		try {
			
			long stm = System.currentTimeMillis();
			String did = getDeviceId();
			String key = SecUtil.genKey(did, stm);
			//params add
			MultipartEntity me = new MultipartEntity();
			
			me.addPart("dtp", new StringBody(Build.MANUFACTURER+ "_" + Build.DEVICE, "text/plain", Charset.forName("UTF-8")));
			me.addPart("ver", new StringBody("1.0.0", "text/plain", Charset.forName("UTF-8")));
			me.addPart("did", new StringBody(did, "text/plain", Charset.forName("UTF-8")));
			me.addPart("dev", new StringBody(LasfConstant.LASF_DEV, "text/plain", Charset.forName("UTF-8")));
			me.addPart("stm", new StringBody(stm + "", "text/plain", Charset.forName("UTF-8")));
			me.addPart("key", new StringBody(key, "text/plain", Charset.forName("UTF-8")));
			me.addPart("ixid", new StringBody(ixid + "", "text/plain", Charset.forName("UTF-8")));
			me.addPart("rcn", new StringBody(asrResult, "text/plain", Charset.forName("UTF-8")));
			// The file name is the interaction id plus ".pcm", e.g. ixid 42 gives "42.pcm".
			me.addPart("rvd", new ByteArrayBody(pcmBytes, "application/i7-voice", ixid+".pcm"));
			
			HttpPost  httpPost = new HttpPost(url);
			httpPost.setEntity(me);
			
			String responseContent = request(httpPost);
			LasfLogger.d(
					TAG,
					"post pcm(url=" + url + "length=" + pcmBytes.length
							+ ", ixid=" + ixid + ".pcm" + "post"
							+ "result:" + responseContent + "\r\n");
			return responseContent;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Registers the device and returns the uid from the JSON reply, also saving it under KEY_UID;
	 * a status other than "success" (any letter case) raises IllegalStateException, and a missing
	 * uid raises a JSONException.
	 */
	public static long connect(Context context) throws Exception {
		try {
			PostParam pp = new PostParam();
			HttpPost httpPost = new HttpPost(LasfConstant.URI_CONNECT(context));
			httpPost.setHeader("Connection", "close");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("dtp", pp.dtp));
			nvps.add(new BasicNameValuePair("ver", pp.ver));
			nvps.add(new BasicNameValuePair("dev", pp.dev));
			useKeyAndSecret(nvps);
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			String responseContent = request(httpPost);
			JSONObject json = new JSONObject(responseContent);
			if ("success".equalsIgnoreCase(json.optString("status"))) {
				long uid = json.getLong("uid");
				SPUtil.putLong(LasfConstant.KEY_UID, uid);
				return uid;
			}
			throw new IllegalStateException("状态不正确");
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Same request and uid storage as connect, but returns the whole reply object.
	 */
	public static JSONObject connect2(Context context) throws Exception {
		try {
			PostParam pp = new PostParam();
			HttpPost httpPost = new HttpPost(LasfConstant.URI_CONNECT(context));
			httpPost.setHeader("Connection", "close");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("dtp", pp.dtp));
			nvps.add(new BasicNameValuePair("ver", pp.ver));
			nvps.add(new BasicNameValuePair("dev", pp.dev));
			useKeyAndSecret(nvps);
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			String responseContent = request(httpPost);
			JSONObject json = new JSONObject(responseContent);
			if ("success".equalsIgnoreCase(json.optString("status"))) {
				long uid = json.getLong("uid");
				SPUtil.putLong(LasfConstant.KEY_UID, uid);
				return json;
			}
			throw new IllegalStateException("状态不正确");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sends the names as a JSON array string in "contacts" along with the given uid; any status
	 * other than "success" raises IOException, otherwise the reply object is returned.
	 */
	public static JSONObject syncContacts(Context context, long uid, String[] names) throws Exception {
		try {
			PostParam pp = new PostParam();
			HttpPost httpPost = new HttpPost(LasfConstant.URI_SYNC_CONTACT(context));
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("dtp", pp.dtp));
			nvps.add(new BasicNameValuePair("uid", uid + ""));
			nvps.add(new BasicNameValuePair("ver", pp.ver));
			nvps.add(new BasicNameValuePair("dev", pp.dev));
			useKeyAndSecret(nvps);
			
			String namesStr = convertArrar2Str(names);
			nvps.add(new BasicNameValuePair("contacts", namesStr));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			String responseContent = request(httpPost);
			JSONObject reuslt = new JSONObject(responseContent);
			boolean success = "success".equalsIgnoreCase(reuslt.optString("status"));
			if(!success)
				 throw new IOException("同步联系人失败");
			return reuslt;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Appends stm as the current time in ms, did as the device id, and key derived by SecUtil from
	 * both, so each call signs with a fresh timestamp.
	 */
	private static void useKeyAndSecret(List<NameValuePair> nvps) {
		PostParam pp = new PostParam();
		String did = pp.did;
		long stm = System.currentTimeMillis();
		String key = SecUtil.genKey(did, stm);
		nvps.add(new BasicNameValuePair("stm", stm + ""));
		nvps.add(new BasicNameValuePair("did", did + ""));
		nvps.add(new BasicNameValuePair("key", key + ""));
	}
	
	//["aa","bb","cc"]
	private static String convertArrar2Str(String[] names) {
		// Each name is escaped by JSONObject.quote, e.g. {"a", "b\"c"} becomes ["a","b\"c"]; an
		// empty array gives "[]".
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i=0; i< names.length ;i++){
			sb.append(JSONObject.quote(names[i]));
			// Commas go between items only, never after the last one.
			if(i != names.length - 1){
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Delegates with a fixed description string.
	 */
	public static String request(HttpUriRequest request) throws Exception {
		return request(request, "被忽略的内容");
	}
	
	
	/**
	 * Executes on a client created for this call and closed in finally, so no connection outlives
	 * the call. BasicResponseHandler turns a status of 300 or above into an exception, which is
	 * logged and rethrown; otherwise the body text is returned.
	 */
	public static String request(HttpUriRequest request, String descPostContent) throws Exception {
		AndroidHttpClient httpClient = getDefaultHttpCilent();
		try {
			HttpResponse response = httpClient.execute(request);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseContent = responseHandler.handleResponse(response);
			LasfLogger.d(TAG,
					"status line:" + response.getStatusLine());
			LasfLogger.d(TAG,
					"success request------->URI\r\n" + request.getURI()
							+ "\r\n");
			LasfLogger.d(TAG,
					"response content is\r\n" + responseContent);
			return responseContent;
		} catch (Exception e) {
			httpClient.close();
			LasfLogger.d(TAG,
					"fail request------->URI\r\n" + request.getURI() + "\r\n");
			LasfLogger.d(TAG,
					"fail detail:", e);
			throw e;
		} finally {
			httpClient.close();
		}
	}
	
	/**
	 * Requires asrHttpCilent to exist already, which asr ensures before calling. The response body
	 * or the failure is logged either way.
	 */
	public static String requestForAsr(HttpUriRequest request, boolean isLastRequest) throws Exception {
		
		try {
			HttpResponse response = asrHttpCilent.execute(request);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseContent = responseHandler.handleResponse(response);
			LasfLogger.i(TAG, "success request------->URI\r\n"
					+ request.getURI() + "\r\n");
			LasfLogger.i(TAG, "response content is\r\n" + responseContent);
			return responseContent;
		} catch (Exception e) {
			LasfLogger.i(TAG,
					"fail request------->URI\r\n" + request.getURI() + "\r\n");
			LasfLogger.e(TAG, "fail detail:", e);
			// Dropping the client after any failure makes the next asr call build a fresh one
			// instead of reusing a broken connection.
			asrHttpCilent.close();
			asrHttpCilent = null;
			throw e;
		} finally  {
			// The null check skips a client already released in the catch; after the final packet
			// the client is released so the next utterance starts with a new one.
			if (asrHttpCilent != null && isLastRequest) {
				asrHttpCilent.close();
				asrHttpCilent = null;
			}
		}
	}
	
	/**
	 * Collects each element's "name" into a list, and a null array yields an empty list. optString
	 * gives "" for a missing name; an element that is not an object throws, ending the loop with
	 * the names gathered so far.
	 */
	public static List<String> getMutilContactNames(JSONArray array){
		List<String> result = null;
		if(array == null){
			result = new ArrayList<String>();
		}else{
			result = new ArrayList<String>();
			try {
				for(int i=0; i< array.length(); i++){
					JSONObject obj = array.optJSONObject(i);
					String name = obj.optString("name");
					result.add(name);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Maps each "name" to its "number", so a repeated name keeps the last number. A null array or
	 * a non-object element throws inside the try, returning whatever was mapped so far, which is
	 * empty for a null array.
	 */
	public static Map<String, String> getMutilContacts(JSONArray array) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				String name = obj.optString("name");
				String number = obj.optString("number");
				map.put(name, number);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;		
	}

}
