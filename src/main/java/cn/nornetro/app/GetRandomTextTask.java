package cn.nornetro.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import cn.nornetro.upload.util.NetworkClient;

import com.google.gson.Gson;
import com.java.expand.domain.Sentence;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Fetches one sentence to read aloud: execute(url, headers) sends a GET with the headers, and the
 * sentence of a 200 reply, or null for any failure, is posted to the handler as what 14.
 */
public class GetRandomTextTask extends AsyncTask<Object, Void, Sentence> {

	private static final String TAG = "GetRandomTextTask";
	private Handler mHandler;

	public GetRandomTextTask(Context context, Handler handler) {
		mHandler = handler;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Sentence doInBackground(Object... params) {
		String url = (String) params[0];
		Map<String, String> headers = (Map<String, String>) params[1];
		try {
			HttpResponse response = NetworkClient.sendRequest(url, headers, null,
					NetworkClient.HTTP_REQUEST_METHOD_GET);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				return new Gson().fromJson(EntityUtils.toString(response.getEntity(), "utf-8"), Sentence.class);
			}
			Log.e(TAG, "get text failed, status:" + status);
		} catch (Exception e) {
			Log.e(TAG, "get text failed:" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Sentence sentence) {
		mHandler.obtainMessage(14, sentence).sendToTarget();
	}
}
