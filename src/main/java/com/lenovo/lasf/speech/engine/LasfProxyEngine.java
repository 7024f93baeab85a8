/*
 * Runs one speech-recognition session by recording audio itself and relaying it to a list of
 * installed engines, which report back through the shared mProxyCallback. startRecognize resets
 * the per-session CallbackState, starts the PcmRecorder and then starts the eligible engines.
 * Recorded chunks travel from pcmRecordListener, through a background Handler thread, into
 * mProxyCallback.bufferReceived, which feeds running engines and the target callback.
 * mProxyCallback filters engine events through CallbackState so the target sees each lifecycle
 * event at most once. On a result or an error it also stops recording and uploads a LasfLog
 * summary on its own thread.
 */
package com.lenovo.lasf.speech.engine;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.LasfConstant;
import com.lenovo.lasf.speech.net.LasfClient;
import com.lenovo.lasf.speech.record.IRecorder;
import com.lenovo.lasf.speech.record.IRecorderListener;
import com.lenovo.lasf.speech.record.PcmRecorder;
import com.lenovo.lasf.util.LasfLogger;
import com.lenovo.lasf.util.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**Proxy engine: records audio and dispatches it to the installed engines.
 */
public class LasfProxyEngine implements IEngine {
	private static final String TAG = "LasfProxyEngine";
    private Intent mRecognizerIntent;
    /**
     * Holds at most one engine per class, as enforced by installEngine; every lifecycle call below
     * is fanned out to these engines in insertion order.
     */
    private List<IEngine> mEngines = new ArrayList<IEngine>();
    private long mBeginTime;
    private IRecorder mPcmRecorder;
    private Context mContext;
    /**
     * The caller's callback; sub-engines never see it and reach it only through the filtering
     * mProxyCallback.
     */
    private ICallback mTargetCallback;
    /**
     * Replaced with a fresh instance by each startRecognize; the callbacks read it without a null
     * check, so they expect startRecognize to have run first.
     */
    private CallbackState mCallbackState;
	
	public void installEngine(String className) throws Exception{
		LasfLogger.i(TAG, this+".installEngine(...)");
		Class<? extends AbstractEngine> clazz = (Class<? extends AbstractEngine>) Class.forName(className);
		installEngine(clazz);
	}
	
	/**
	 * Class.isInstance also matches subclasses, so a subclass of an installed engine's class
	 * counts as installed and is skipped. Any failure, such as newInstance on a class without a
	 * public no-arg constructor, is rethrown as EngineException with code 19999.
	 */
	public void installEngine(Class<? extends AbstractEngine> clazz) throws EngineException{
		LasfLogger.i(TAG, this+".installEngine(...)");
		try {
			boolean installed = false;
			for(IEngine e : mEngines){
				if(clazz.isInstance(e)){
					installed = true;
					break;
				}
			}
			if(!installed){
				IEngine engine = clazz.newInstance();
				mEngines.add(engine);
				if(engine!=null){
					LasfLogger.i(TAG, "installEngine: "+engine.getEngineType());
				}
			}
		} catch (Exception e) {
			throw new EngineException(19999, e);
		}
	}
	
	public void uninstallEngine(String className) throws Exception{
		LasfLogger.i(TAG, this+".uninstallEngine(...)");
		Class<? extends AbstractEngine> clazz = (Class<? extends AbstractEngine>) Class.forName(className);
		uninstallEngine(clazz);
	}
	
	/**
	 * Removes only the first engine that is an instance of clazz; when none matches, removeTarget
	 * stays null and nothing is logged.
	 */
	public void uninstallEngine(Class<? extends AbstractEngine> clazz) throws Exception{
		LasfLogger.i(TAG, this+".uninstallEngine(...)");
		IEngine removeTarget = null;
		for(IEngine e : mEngines){
			if(clazz.isInstance(e)){
				removeTarget = e;
				break;
			}
		}
		mEngines.remove(removeTarget);
		if(removeTarget!=null){
			LasfLogger.i(TAG, "installEngine: "+removeTarget);
		}
	}

	/**
	 * Hook called with the winning result just before it is forwarded; here it only logs.
	 */
	protected void richResult(Bundle results){
		LasfLogger.i(TAG, this+".richResult(...)");
	}
	
	@Override
	public void initEngine(Context context, ICallback proxyCallback)
			throws EngineException {
		LasfLogger.i(TAG, this+".initEngine(...)");
		mContext = context;
		mTargetCallback = proxyCallback;
		// Only engines already installed are initialized; each one is given mProxyCallback, so its
		// events pass through the session guards.
		for(IEngine e : mEngines){
			e.initEngine(context, mProxyCallback);
			LasfLogger.i(TAG, "initEngine finish, engine: "+e);
		}
	}

	@Override
	public void startRecognize(Intent recognizerIntent) throws Exception {
		LasfLogger.i(TAG, this+".startRecognize(...)");
        mBeginTime = System.currentTimeMillis();
        mCallbackState = new CallbackState();
        mRecognizerIntent = recognizerIntent;
        // A recorder that cannot start ends the session with its error, before readiness.
        if(!startRecording()){
        	return;
        }
        mProxyCallback.readyForSpeech(new Bundle());
        
        try{
        	// When the intent sets extra_only_local to true, no web engine is started, count stays
        	// 0 and the session fails with code 19999.
        	boolean allowUserWeb = !mRecognizerIntent.getBooleanExtra("extra_only_local", false);
        	int count = 0;
        	for(IEngine e : mEngines){
        		// Of the installed engines, only ThinkitWebEngine instances are started; the
        		// others still receive data, stop and abort calls.
        		if(e instanceof ThinkitWebEngine && allowUserWeb){
        			e.startRecognize(recognizerIntent);
        			count++;
        		}
        	}
    		if(count<1){
    			throw new IllegalStateException("can't start any engine!");
    		}
        }catch (Exception e) {
			LasfLogger.w(TAG, "error="+19999
					+"startRecognize error! cause by:", e);
	    	// Routed through mProxyCallback, so it reaches the target only if every engine reports
	    	// idle and no result or error was already sent.
	    	mProxyCallback.error(19999);
		}
	}
	
	@Override
	public void putRecordData(byte[] dataBuffer, int len) {
		LasfLogger.v(TAG, this+".putRecordData(...)");
		for(IEngine e : mEngines){
			e.putRecordData(dataBuffer, len);
		}
	}

	@Override
	public void stopRecognize() {
		LasfLogger.i(TAG, this+".stopRecognize()");
		for(IEngine e : mEngines){
			e.stopRecognize();
		}
	}

	@Override
	public void abortRecognizeAndExit() {
		LasfLogger.i(TAG, this+".abortRecognizeAndExit()");
        stopRecording();
		for(IEngine e : mEngines){
			e.abortRecognizeAndExit();
		}
	}

	@Override
	public void releaseEngine() {
		LasfLogger.i(TAG, this+".releaseEngine()");
		for(IEngine e : mEngines){
			e.releaseEngine();
		}
	}

	@Override
	public boolean isIdle() {
		// With no engines installed the loop never runs and the proxy counts as idle.
		boolean yes = true;
		for(IEngine e : mEngines){
			yes &= e.isIdle();
		}
		LasfLogger.v(TAG, this+".isIdle() = "+yes);
		return yes;
	}

	@Override
	public boolean isRunning() {
		boolean ret = !isIdle();
		LasfLogger.v(TAG, this+".isRunning() = "+ret);
		return ret;
	}

	@Override
	public String getEngineType() {
		LasfLogger.d(TAG, this+".getEngineType()");
		return "engine_type_lasf_proxy";
	}

	@Override
	public JSONObject getLastLog() {
		LasfLogger.d(TAG, this+".getLastLog()");
		return new JSONObject();
	}

    /**
     * Builds one JSON log record per session: device, user, network type, start and end times,
     * plus an "aes" array holding each engine's getLastLog.
     */
    public static class LasfLog {
    	
    	JSONStringer mLogs = new JSONStringer();
    	
        public LasfLog(String pkgName, long beginTime, long endTime, List<IEngine> engines) throws JSONException {
        	this(pkgName, beginTime, endTime, lastLogs(engines), null);
        }

        /**
         * Null entries are skipped; a non-null engine's getLastLog may still be null, which the
         * constructor's loop skips.
         */
        static List<JSONObject> lastLogs(List<IEngine> engines){
        	List<JSONObject> logs = new ArrayList<JSONObject>();
        	for(IEngine l : engines){
        		if(l!=null){
        			logs.add(l.getLastLog());
        		}
        	}
        	return logs;
        }

        /**
         * The record itself, shared with com.lenovo.lasf.log.LasfLog; a stat that is not null is
         * added as "stat".
         */
        protected LasfLog(String pkgName, long beginTime, long endTime, List<? extends JSONObject> logs, String stat) throws JSONException {
        	mLogs.object();
        	mLogs.key("dtp").value(getDtp());
        	mLogs.key("ver").value("1.0.1");
        	mLogs.key("did").value(getDeviceId());
        	mLogs.key("uid").value(SPUtil.getLong(LasfConstant.KEY_UID, 0L));
        	// An empty or null package name is replaced, so a call with "" as in results and error
        	// logs LasfConstant.LASF_DEV.
        	pkgName = (pkgName==null||"".equals(pkgName))?LasfConstant.LASF_DEV:pkgName;
        	mLogs.key("dev").value(pkgName);
        	mLogs.key("ntt").value((isWifiConnected())?"wifi":"mobile net");
        	mLogs.key("bos").value(beginTime);
        	mLogs.key("eos").value(endTime);
        	mLogs.key("aes").array();
        	for(JSONObject log : logs){
        		if(log!=null){
        			mLogs.value(log);
        		}
        	}
        	mLogs.endArray();
        	if(stat!=null){
        		mLogs.key("stat").value(stat);
        	}
        	mLogs.endObject();
        }
        
    	boolean isWifiConnected(){
    		Context context = TheApplication.getInstance();
    		ConnectivityManager connManager = (ConnectivityManager) 
    						context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		// Queries only the Wi-Fi network, so any other connection, or none, is logged as
    		// "mobile net".
    		return wifiInfo.isConnected();
    	}
    	
    	String getDtp(){
    		// A manufacturer "Acme" with device "alpha" yields "Acme/alpha".
    		return new StringBuilder(Build.MANUFACTURER)
		  		.append("/").append(Build.DEVICE)
		  		.toString();
    	}
    	String getDeviceId(){
    		return Settings.Secure.getString(TheApplication.getInstance().getContentResolver(), 
    				Settings.Secure.ANDROID_ID);
    	}
    	
        public String toString(){
			// The JSONStringer already holds the closed object, so this returns the finished JSON
			// text.
			return ""+mLogs;
        }
    }
    
    /**
     * Each flag records that the matching event was forwarded to the target during the current
     * session.
     */
    private static class CallbackState {
        protected boolean called_readyForSpeech;
        protected boolean called_partialResults;
        protected boolean called_bufferReceived;
        boolean called_beginOfSpeech;
        boolean called_endOfSpeech;
        boolean called_error;
        boolean called_result;
    }
    
    private ICallback mProxyCallback = new ICallback(){
    	
    	long lastCallbackRmsChangedTime = -1;

		@Override
		public void readyForSpeech(Bundle params) {
			LasfLogger.i(TAG, this+".readyForSpeech("+params+")");
			// readyForSpeech is forwarded once per session; startRecognize calls it directly after
			// recording starts.
			if (mCallbackState.called_readyForSpeech)
				return;
			LasfLogger.d(TAG, "readyForSpeech");
			if(mTargetCallback!=null){
				mTargetCallback.readyForSpeech(params);
			}
			mCallbackState.called_readyForSpeech = true;
		}

		@Override
		synchronized public void beginningOfSpeech() {
			LasfLogger.i(TAG, this+".beginningOfSpeech()");
	        // beginningOfSpeech is ignored once the session has a result, an error or an end of
	        // speech, and is forwarded only once.
	        if (mCallbackState.called_result || mCallbackState.called_error
	        		|| mCallbackState.called_endOfSpeech || mCallbackState.called_beginOfSpeech)
	            return;
	        LasfLogger.d(TAG, "beginningOfSpeech");
			if(mTargetCallback!=null){
				mTargetCallback.beginningOfSpeech();
			}
			mCallbackState.called_beginOfSpeech = true;
		}
		
		@Override
		public void bufferReceived(byte[] buffer) {
			LasfLogger.v(TAG, this+".bufferReceived(buffer="+buffer+")");
            if (mCallbackState.called_result || mCallbackState.called_error)
                return;
            LasfLogger.v(TAG, "bufferReceived");
	        // Only engines that report running receive audio, so stopped or idle engines are not
	        // fed after they finish.
	        for(IEngine e : mEngines){
				if(e.isRunning()){
					e.putRecordData(buffer, buffer.length);
				}
			}
			if(mTargetCallback!=null){
				mTargetCallback.bufferReceived(buffer);
			}
		}

		@Override
		public void rmsChanged(float rmsdB) {
			LasfLogger.v(TAG, this+".rmsChanged(rmsdB="+rmsdB+")");
            // Volume is forwarded only between beginning and end of speech and before any result
            // or error.
            if (mCallbackState.called_result || mCallbackState.called_error
            		|| mCallbackState.called_endOfSpeech || !mCallbackState.called_beginOfSpeech
            		|| !mCallbackState.called_readyForSpeech)
                return;
            LasfLogger.v(TAG, "rmsChanged");
                    
    		// Throttles volume updates to at most one per 50 ms; the first call passes because the
    		// last time starts at -1.
    		if(mTargetCallback!=null && (System.currentTimeMillis() - lastCallbackRmsChangedTime > 50)){
    			mTargetCallback.rmsChanged(rmsdB);
    			lastCallbackRmsChangedTime = System.currentTimeMillis();
    		}
		}

		@Override
		synchronized public void endOfSpeech() {
			LasfLogger.i(TAG, this+".endOfSpeech()");
	        // endOfSpeech needs an earlier beginningOfSpeech, so an end without a begin is
	        // dropped.
	        if (! mCallbackState.called_endOfSpeech && mCallbackState.called_beginOfSpeech) {
	            // Guard against receiving endOfSpeech multiple times.
	            LasfLogger.d(TAG, "endOfSpeech");
	    		if(mTargetCallback!=null){
	    			mTargetCallback.endOfSpeech();
	    		}
	            mCallbackState.called_endOfSpeech = true;
	        }
	        // Recording stops only when every engine is idle, even when the end-of-speech event
	        // itself was filtered out.
	        if(isIdle()){
	        	stopRecording();
	        }
		}

		@Override
		public void partialResults(Bundle partialResults) {
			LasfLogger.i(TAG, this+".partialResults(results="+partialResults+")");
            LasfLogger.d(TAG, "partialResults");
    		if(mTargetCallback!=null){
    			mTargetCallback.partialResults(partialResults);
    		}
		}

		@Override
		synchronized public void results(Bundle results) {
			LasfLogger.i(TAG, this+".results(results="+results+")");
			// Aborting every engine and stopping the recorder happens before the duplicate guard,
			// so even a late second result halts the whole session.
			for(IEngine e : mEngines){
				e.abortRecognizeAndExit();
			}
			stopRecording();
			
            // Only the first result, and only when no error came first, reaches the target and
            // produces a log upload.
            if (mCallbackState.called_result || mCallbackState.called_error)
                return;
            richResult(results);

    		if(mTargetCallback!=null){
    			mTargetCallback.results(results);
    		}
            mCallbackState.called_result = true;
            
    		try {
				LasfLog logs = new LasfLog("", mBeginTime, System.currentTimeMillis(), mEngines);
				updateLog(logs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		synchronized public void error(int error) {
			LasfLogger.w(TAG, this+".error(error="+error+")");
            // An error is held back while any engine is still working, so one engine failing does
            // not end a session that another may still finish.
            if (!isIdle()){
            	return;
            }
            stopRecording();
            LasfLogger.end();
			// The target gets at most one error per session and none after a result; the log is
			// uploaded only on this first forwarded error.
			if(mTargetCallback!=null && !mCallbackState.called_error && !mCallbackState.called_result){
				LasfLogger.w(TAG, "call mTargetCallback.error(error="+error+")");
				mTargetCallback.error(error);
				mCallbackState.called_error = true;
				
				try {
					LasfLog logs = new LasfLog("", mBeginTime, System.currentTimeMillis(), mEngines);
					updateLog(logs);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
    };
    
    private boolean startRecording(){
    	LasfLogger.i(TAG, this+".startRecording()");
		try {
			// Keeps an existing recorder, which stopRecording nulls out, so each session after a
			// stop builds a new PcmRecorder.
			if(mPcmRecorder==null){
				mPcmRecorder = new PcmRecorder();
			}
			// The listener is attached before starting so the first recorded chunk is not missed;
			// a recorder that is already recording is left running.
			mPcmRecorder.setRecordListener(pcmRecordListener);
			if(!mPcmRecorder.isRecording()){
				mPcmRecorder.startRecording();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// 3: audio recording error
			mProxyCallback.error(3);
			return false;
		}
    }
    
    private synchronized void stopRecording(){
		LasfLogger.i(TAG, this+".stopRecording()");
		if(mPcmRecorder!=null){
			synchronized(mPcmRecorder){
				if(mPcmRecorder!=null && mPcmRecorder.isRecording()){
					mPcmRecorder.stopRecording();
				}
				// Cleared even if the recorder was not recording, so the next startRecording
				// creates a fresh recorder.
				mPcmRecorder = null;
			}
		}
    }
    private IRecorderListener pcmRecordListener = new IRecorderListener() {
    
    	private Handler mRecordDataQueneHandler;
    	private static final int MSG_WHAT_NEW_DATA = 2;
    	
    	// Recorded data is handed to the proxy callback on a background thread.
    	{
    		// Each proxy instance starts its own HandlerThread, so bufferReceived and the engines'
    		// putRecordData run off the recorder's thread, in arrival order.
    		HandlerThread handlerThread = new HandlerThread("record-data-quene");
    		handlerThread.start();
    		Looper looper = handlerThread.getLooper();
    		mRecordDataQueneHandler = new Handler(looper){
				@Override
				public void handleMessage(Message msg) {
					byte[] copy = (byte[])msg.obj;
					mProxyCallback.bufferReceived(copy);
				};
    		};
    	}
    	
    	@Override
    	protected void finalize() throws Throwable {
    		super.finalize();
    		try{
    			// Quitting the looper ends the HandlerThread once this listener is finalized; any
    			// failure here is ignored.
    			mRecordDataQueneHandler.getLooper().quit();
    		}catch(Throwable e){}
    	}
    	
		@Override
		public void onRecordData(byte[] dataBuffer, int length,
				long timeMillisecond) {
			LasfLogger.v(TAG, this
					+ ".onRecordData(dataBuffer=" + dataBuffer + ", length="
					+ length + ", ...)");
			// Copies only the first length bytes, so a chunk of length 320 from a larger buffer
			// becomes a 320-byte array owned by the queued message.
			byte[] copy = Arrays.copyOf(dataBuffer, length);
			mRecordDataQueneHandler.sendMessage(mRecordDataQueneHandler.obtainMessage(
					MSG_WHAT_NEW_DATA, copy));
		}

		@Override
		public void onSpeechBegin() {
			// Drops every chunk still waiting in the queue when speech begins, so those buffers
			// never reach the engines or the target.
			mRecordDataQueneHandler.removeMessages(MSG_WHAT_NEW_DATA);
			LasfLogger.i(TAG, this + ".onSpeechBegin()");
		}

		@Override
		public void onSpeechEnd() {
			LasfLogger.i(TAG, this + ".onSpeechEnd()");
		}

		@Override
		public void onVolumeChanged(float volumeSize) {
			LasfLogger.v(TAG, this + ".onVolumeChanged(volumeSize= "
					+ volumeSize + ")");
			// Volume goes straight to mProxyCallback on the recorder's thread, bypassing the data
			// queue.
			mProxyCallback.rmsChanged(volumeSize);
		}
	};
	
	private void updateLog(final LasfLog logObject){
		LasfLogger.i(TAG, this+".updateLog(...)");
		// The upload runs on a new thread so the synchronized results and error callbacks do not
		// block on the network; failures are only printed.
		new Thread(){
			@Override
			public void run() {
				try {
					LasfClient.log(logObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
