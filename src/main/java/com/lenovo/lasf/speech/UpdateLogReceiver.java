package com.lenovo.lasf.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.lasf.speech.net.LasfClient;

/**
 * Uploads the session log sent by LasfMainActivity in the "log_text" extra. The upload uses the
 * network, so it runs on its own thread.
 */
public class UpdateLogReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String text = intent.getStringExtra("log_text");
		new Thread() {
			@Override
			public void run() {
				LasfClient.log(text);
			}
		}.start();
	}
}
