/*
 * An Android speech recognition service that hands recognition to a proxy engine and relays the
 * engine's events back to the client. onCreate starts a background connect thread, installs and
 * initializes the engine with a single forwarding callback, then sets a ready flag. Start, stop
 * and cancel requests from the framework reach the engine only once that flag is set. Each start
 * records the client's callback, which the forwarding callback reads again on every event, so
 * events go to whichever client started last.
 */
package com.lenovo.lasf.speech;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.util.Log;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.engine.EngineException;
import com.lenovo.lasf.speech.engine.ICallback;
import com.lenovo.lasf.speech.engine.LasfProxyEngine;
import com.lenovo.lasf.speech.engine.ThinkitWebEngine;
import com.lenovo.lasf.speech.net.LasfClient;
import com.lenovo.lasf.util.LasfLogger;
import com.lenovo.lasf.util.SPUtil;

public class LasfService extends RecognitionService
{
	
	private static final String TAG = "LasfService";
	/**
	 * Created with the service, and the same instance serves every start, stop and cancel for the
	 * service's lifetime.
	 */
	private LasfProxyEngine mLasfProxyEngine = new LasfProxyEngine();
	/**
	 * Forwards each engine event to the callback of the latest start, looked up again on every
	 * event. Before any start that lookup gives null and the event is dropped; a RemoteException is
	 * only printed.
	 */
	private ICallback mProxyCallback = new ICallback(){

		@Override
		public void rmsChanged(float rmsdB) {
			LasfLogger.v(TAG, this+".rmsChanged(rmsdB = " + rmsdB + ")");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null)cc.rmsChanged(rmsdB);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void readyForSpeech(Bundle params) {
			LasfLogger.i(TAG, this+".readyForSpeech(params = " + params + ")");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null)cc.readyForSpeech(params);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void partialResults(Bundle partialResults) {
			LasfLogger.i(TAG, this+".partialResults(partialResults = " + partialResults + ")");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null) cc.partialResults(partialResults);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void error(int error) {
			LasfLogger.w(TAG, this+".error(error = " + error + ")");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null){
					cc.error(error);	
				}
				else
				{
					LasfLogger.w(TAG, "!!! Callback is null, ignore call [callback].error(error="+error+")");	
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		synchronized public void beginningOfSpeech() {
			LasfLogger.w(TAG, this+".beginningOfSpeech()");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null)cc.beginningOfSpeech();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void bufferReceived(byte[] buffer) {
			LasfLogger.v(TAG, this+".bufferReceived(buffer len=" + buffer.length + ")");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null)cc.bufferReceived(buffer);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		synchronized public void endOfSpeech(){
			LasfLogger.i(TAG, this+".endOfSpeech()");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null)cc.endOfSpeech();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		synchronized public void results(Bundle results) {
			LasfLogger.i(TAG, this+".results(...)");
			try {
				RecognitionService.Callback cc = getCallback();
				if(cc!=null)cc.results(results);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Volatile so that a listener stored by onStartListening is seen by getCallback reads made on
	 * any thread.
	 */
	private volatile RecognitionService.Callback mCurrentCallback;
	/**
	 * False until onCreate has run; while false, start and stop answer the listener with error 8
	 * and cancel does nothing.
	 */
	boolean mHasStartOk = false;
	@Override
	public void onCreate() {
		super.onCreate();
		// Started before engine setup, so the network connect runs on its own thread and does not
		// hold up onCreate.
		connectInBackground();
		try {
			// The engine class is installed, then initialized with the forwarding callback; an
			// EngineException from either step is only logged and onCreate carries on.
			mLasfProxyEngine.installEngine(ThinkitWebEngine.class);
			mLasfProxyEngine.initEngine(this, mProxyCallback);
		} catch (EngineException e) {
			LasfLogger.w(TAG, "excetion on call LasfService.onCreate.()",e);
		}
		LasfLogger.i(TAG, this+".onCreate()");
		// Set after the setup attempt, so it is true whether or not install or init threw.
		mHasStartOk = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LasfLogger.i(TAG, this+".onDestroy()");
	}
	
	protected void onStartListening(final Intent recognizerIntent,
			final RecognitionService.Callback listener)
	{
		LasfLogger.i(TAG, this+".onStartListening()");
		// Stored before the ready check, so any later engine event goes to this listener even on
		// the busy path.
		mCurrentCallback = listener;
		if(mHasStartOk){
			try {
				// Any exception here is only logged; the listener receives no error call from this
				// method.
				mLasfProxyEngine.startRecognize(recognizerIntent);
			} catch (Exception e) {
				LasfLogger.w(TAG, "excetion on call LasfService.onStartListening(...)", e);
			}
		}else{
			try {
				LasfLogger.d(TAG, "lasf service is starting! can't startListening");
				// 8: recognizer busy
				listener.error(8);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected void onCancel(RecognitionService.Callback listener) {
		LasfLogger.i(TAG, this+".onCancel()");
		if(mHasStartOk){
			// Before the service is ready a cancel is ignored without telling the listener, unlike
			// stop, which reports error 8.
			mLasfProxyEngine.abortRecognizeAndExit();	
		}
	}

	protected void onStopListening(RecognitionService.Callback listener) {
		LasfLogger.i(TAG, this+".onStopListening()");
		if(mHasStartOk){
			mLasfProxyEngine.stopRecognize();	
		}else{
			try {
				LasfLogger.d(TAG, "lasf service is starting! can't call stopListening");
				// 8: recognizer busy
				listener.error(8);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

    // The callback of the latest onStartListening; null before the first.
    protected RecognitionService.Callback getCallback()
    {
    	return mCurrentCallback;
    }
    private void connectInBackground(){
    	LasfLogger.i(TAG, this+"connect()");
		new Thread(){
			@Override
			public void run(){
				// Long.MIN_VALUE is the default when no id is stored, and only that case triggers
				// a connect.
				long uid = SPUtil.getLong(LasfConstant.KEY_UID,Long.MIN_VALUE);
				if(uid == Long.MIN_VALUE){
					try {
						uid = LasfClient.connect(TheApplication.getInstance());
					} catch (Exception e) {
						// A failed connect is logged at debug level and the thread ends without a
						// retry.
						Log.d(TAG, "connect fail!", e);
					}
				}
			}
		}.start();
	}
}
