package cn.nornetro.app;

import android.util.Log;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.net.LasfClient;

import set.AppConfig;

/**
 * Connects to the recognition server and keeps the uid it gives in AppConfig.
 */
public class ASRWebClient {

	private static final String TAG = "ASRWebClient";
	private static ASRWebClient instance;
	private AppConfig mConfig;

	private ASRWebClient(AppConfig config) {
		mConfig = config;
	}

	public static synchronized ASRWebClient getInstance(AppConfig config) {
		if (instance == null) {
			instance = new ASRWebClient(config);
		}
		return instance;
	}

	/**
	 * Connects on a background thread; a failure is only logged and the uid stays as it was.
	 */
	public void startgetConnectTask() {
		new Thread("ASRWebClient") {
			public void run() {
				try {
					long uid = LasfClient.connect(TheApplication.getInstance());
					mConfig.setuId(uid);
					Log.i(TAG, "connected, uid:" + uid);
				} catch (Exception e) {
					Log.e(TAG, "connect failed:" + e.getMessage());
				}
			}
		}.start();
	}
}
