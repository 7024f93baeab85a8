/*
 * Keeps the running Application as a static singleton, looks up its own package info once, and
 * installs a process-wide handler that records any uncaught exception to a crash log and ends the
 * process. The handler reads INSTANCE and packInfo at crash time, and onCreate sets both.
 */
package com.lenovo.lasf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import set.AppConfig;

public class TheApplication extends Application {
	private static TheApplication INSTANCE;
	private PackageInfo packInfo;
	private static final String TAG = TheApplication.class.getSimpleName();

	
	/**
	 * Returns null until onCreate has run.
	 */
	public static TheApplication getInstance(){
		return INSTANCE;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(appUncaughtExceptionHandler);
		INSTANCE = this;
		try {
			// If the lookup fails, packInfo stays null and the handler skips the version line.
			packInfo = TheApplication.getInstance().getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	// 将崩溃堆栈写入崩溃目录下的日志文件后退出进程
	Thread.UncaughtExceptionHandler appUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable ex) {
			try {
				Log.e("CRASH", "crash!!!", ex);
				StringWriter w = new StringWriter();
				PrintWriter pw = new PrintWriter(w);
				ex.printStackTrace(pw);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				File crashDir = new File(AppConfig.getInstance(TheApplication.INSTANCE).getCrashDir());
				if (!crashDir.exists()) {
					crashDir.mkdirs();
				}
				// One file per second-level timestamp; append mode lets two crashes in the same
				// second share a file.
				File bugFile = new File(crashDir, df.format(new Date()) + ".log");
				FileWriter f = new FileWriter(bugFile, true);
				if(packInfo != null){
					f.write("\r\n packageName:"+packInfo.packageName+", versionName:"+packInfo.versionName+", versionCode:"+packInfo.versionCode+"\r\n");
				}
				f.write("\r\n " + df.format(new Date(System.currentTimeMillis())) + "\r\n");
				// Line endings become CRLF to match the header lines.
				f.write(w.toString().replace("\n", "\r\n"));
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even if writing the log failed, so the process always exits.
				System.exit(0);
			}
		}
	};
	
}
