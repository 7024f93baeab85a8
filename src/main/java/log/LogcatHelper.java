package log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import set.AppConfig;

/**
 * Copies this process's logcat output into a file under AppConfig.getLogcatDir(). Activities call
 * start() when created and stop() when destroyed; the copy runs while at least one of them is
 * alive. Where logcat cannot be run it logs that and does nothing.
 */
public class LogcatHelper {

	private static final String TAG = "LogcatHelper";
	private static LogcatHelper instance;
	private String mDir;
	private int mUsers = 0;
	private Process mProcess;

	private LogcatHelper(Context context) {
		mDir = AppConfig.getInstance(context).getLogcatDir();
	}

	public static synchronized LogcatHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogcatHelper(context);
		}
		return instance;
	}

	public synchronized void start() {
		mUsers++;
		if (mProcess != null) {
			return;
		}
		try {
			File dir = new File(mDir);
			dir.mkdirs();
			File file = new File(dir, "logcat-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log");
			final Process process = new ProcessBuilder("logcat", "-v", "time",
					"--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
			final OutputStream out;
			try {
				out = new FileOutputStream(file);
			} catch (Exception e) {
				process.destroy();
				throw e;
			}
			mProcess = process;
			new Thread("LogcatHelper") {
				public void run() {
					byte[] buf = new byte[4096];
					try {
						InputStream in = process.getInputStream();
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
					} catch (Exception e) {
						// the process was stopped
					} finally {
						try {
							out.close();
						} catch (Exception ignore) {
						}
					}
				}
			}.start();
			Log.i(TAG, "logcat goes to " + file);
		} catch (Exception e) {
			Log.w(TAG, "logcat not saved: " + e.getMessage());
		}
	}

	public synchronized void stop() {
		if (mUsers > 0) {
			mUsers--;
		}
		if (mUsers == 0 && mProcess != null) {
			mProcess.destroy();
			mProcess = null;
		}
	}
}
