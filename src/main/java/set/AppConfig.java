/*
 * Holds process-wide client settings: server addresses, a post chunk size, a timeout, a mode, a
 * run count, flags and storage paths. getInstance lazily builds the single instance. It reads the
 * display-result flag from the default shared preferences and captures the Wi-Fi MAC address and
 * device model once. logDirExists must succeed before getLogDir returns a path, and getLogFile
 * builds its default from getLogDir.
 */
package set;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class AppConfig {
	/**
	 * Created on the first getInstance call, whose Context is kept; later calls ignore their
	 * argument.
	 */
	private static AppConfig instance;
	private Context context;
	private SharedPreferences configPreferences;
	//预设的参数
	private String asrIP = "asr.example";
	private String asrFixIP= "203.0.113.10";
	private String uploadIP = "asr.example";
	private String mUserName = "DemoUser";
	/**
	 * 64*1024 = 65536 bytes per post.
	 */
	private int mOncePostLen = 64*1024;
	/**
	 * 20*1000 = 20000.
	 */
	private int mTimeOut = 20*1000;
	private int mRecgMode = 0;
	private int totalTimes = 500;
	private boolean isLogKeep = true;
	private boolean isDataKeep = false;
	private boolean isDisplayResult = true;
	
	/**
	 * Stays null until logDirExists sees mounted external storage.
	 */
	private String logDir = null;
												
	/**
	 * Resolved once, when the instance is constructed, from the external storage root.
	 */
	private String logcatDir = Environment.getExternalStorageDirectory() + "/mandarin/logs";
	
	private String mLogFile = "";
	
	private long uId;
	private String macAddress;
	private String model;
	
	private AppConfig(){}
	
	private AppConfig(Context context){
		this.context = context;
		configPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Only the first call constructs the instance and runs init, so preferences and device info
	 * are read once per process.
	 */
	public static AppConfig getInstance(Context context){
		if(instance == null){
			instance = new AppConfig(context);
			instance.init();
		}
		
		return instance;
	}

	private void init(){
		// The stored preference wins only if the key exists; otherwise the default true stays.
		isDisplayResult = configPreferences.getBoolean("checkbox_display_result", isDisplayResult);
		
		// macAddress is null on a fresh instance, so this branch runs during the single init call.
		if(macAddress == null){
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
			WifiInfo wifiInfo= wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
			model = android.os.Build.MODEL;
		}
	}
	
	/**
	 * On success, logDir becomes the storage root plus "/.MfeOnline", and the directory is created
	 * if absent; returns false and leaves logDir unchanged otherwise.
	 */
	public boolean logDirExists(){
		if(checkSDCard()){
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			File sdcard = new File(sdDir);
			if(sdcard.exists()){
				logDir = sdDir + "/.MfeOnline";
				File logDirFile = new File(logDir);
				if(!logDirFile.exists()){
					logDirFile.mkdirs();
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	public String getLogDir(){
		return logDir;
	}

	
	private boolean checkSDCard(){
		// Only MEDIA_MOUNTED counts, so storage mounted read-only makes this false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public void setLogFile(String logfile){
		mLogFile = logfile;
	}
	
	public String getLogFile(){
		// A null or empty name falls back to trace.htm under the log directory. The result is
		// stored, so later calls return it even if logDir changes afterward.
		if(mLogFile == null || mLogFile.compareTo("")==0)
		{
			mLogFile = getLogDir()+"/trace.htm";
		}
		return mLogFile;
	}
	
	public String getAsrIP() {
		return asrIP;
	}

	public void setAsrIP(String asrIP) {
		this.asrIP = asrIP;
	}
	
	public String getAsrFixIP() {
		return asrFixIP;
	}

	public void setAsrFixIP(String asrFixIP) {
		this.asrFixIP = asrFixIP;
	}

	public String getUploadIP() {
		return uploadIP;
	}

	public void setUploadIP(String uploadIP) {
		this.uploadIP = uploadIP;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public int getmOncePostLen() {
		return mOncePostLen;
	}

	public void setmOncePostLen(int mOncePostLen) {
		this.mOncePostLen = mOncePostLen;
	}

	public int getmTimeOut() {
		return mTimeOut;
	}

	public void setmTimeOut(int mTimeOut) {
		this.mTimeOut = mTimeOut;
	}

	public int getmRecgMode() {
		return mRecgMode;
	}

	public void setmRecgMode(int mRecgMode) {
		this.mRecgMode = mRecgMode;
	}

	public int getTotalTimes() {
		return totalTimes;
	}

	public void setTotalTimes(int totalTimes) {
		this.totalTimes = totalTimes;
	}

	public boolean isLogKeep() {
		return isLogKeep;
	}

	public void setLogKeep(boolean isLogKeep) {
		this.isLogKeep = isLogKeep;
	}

	public boolean isDataKeep() {
		return isDataKeep;
	}

	public void setDataKeep(boolean isDataKeep) {
		this.isDataKeep = isDataKeep;
	}

	public boolean isDisplayResult() {
		return isDisplayResult;
	}

	public void setDisplayResult(boolean isDisplayResult) {
		this.isDisplayResult = isDisplayResult;
	}
	
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public long getuId() {
		return uId;
	}

	public void setuId(long uId) {
		this.uId = uId;
	}

	/**
	 * Like the paths above, this is initialized when the instance is constructed, despite its
	 * position in the class.
	 */
	private String pcmDir = Environment.getExternalStorageDirectory() + "/mandarin/pcms";
	
	public String getPcmDir() {
		return pcmDir;
	}

	public void setPcmDir(String pcmDir) {
		this.pcmDir = pcmDir;
	}


	/**
	 * Same pattern as pcmDir: a subfolder of the external storage root, fixed at construction
	 * unless replaced by setCrashDir.
	 */
	private String crashDir = Environment.getExternalStorageDirectory() + "/mandarin/crashs";
	
		public String getCrashDir() {
			return crashDir;	
	}

	public void setCrashDir(String crashDir) {
		this.crashDir = crashDir;
	}
	
	public String getLogcatDir() {
		return logcatDir;	
	}

	public void setLogcatDir(String logcatDir) {
		this.logcatDir = logcatDir;
	}
}
