/*
 * Writes one UTF-8 HTML page at a fixed path: start truncates the file and writes the head and an
 * h3 heading with the HTML-escaped title, and stop appends the closing tags. A null mWriter means
 * no page is open, so stop is a no-op then.
 */
package log;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * An HTML trace file: start(title) creates it with its title, stop() ends and closes it. Failures
 * are logged, not thrown.
 */
public class HtmLog {

	private static final String TAG = "HtmLog";
	private String mFile;
	private Writer mWriter;

	public HtmLog(String file) {
		mFile = file;
	}

	public void start(String title) {
		// Ends any page still open, so calling start twice leaves the earlier page closed before
		// FileOutputStream truncates the file.
		stop();
		try {
			mWriter = new OutputStreamWriter(new FileOutputStream(mFile), "UTF-8");
			String t = TextUtils.htmlEncode(title);
			mWriter.write("<html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body>\n<h3>" + t + "</h3>\n");
			mWriter.flush();
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + mFile + ": " + e.getMessage());
			mWriter = null;
		}
	}

	public void stop() {
		if (mWriter == null) {
			return;
		}
		try {
			mWriter.write("</body></html>\n");
			mWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot close " + mFile + ": " + e.getMessage());
		}
		// Cleared even when closing failed, so a second stop does not write to the closed stream
		// again.
		mWriter = null;
	}
}
