package log;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.nornetro.app.R;

import set.AppConfig;

/**
 * Shows the trace file, AppConfig.getLogFile(), in a WebView.
 */
public class LogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		AppConfig config = AppConfig.getInstance(this);
		// getLogFile builds its default path from the log dir, which this sets.
		config.logDirExists();
		WebView webView = (WebView) findViewById(R.id.WebViewTrace);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl("file://" + config.getLogFile());
	}
}
