package com.lenovo.lasf.speech.engine;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * A recognition engine: fed with recorded audio, it reports its events to the callback given to
 * initEngine.
 */
public interface IEngine {
	void initEngine(Context context, ICallback callback) throws EngineException;
	void startRecognize(Intent recognizerIntent) throws Exception;
	void putRecordData(byte[] dataBuffer, int len);
	void stopRecognize();
	void abortRecognizeAndExit();
	void releaseEngine();
	boolean isIdle();
	boolean isRunning();
	String getEngineType();
	/**
	 * The log of the last session, or null when there is none to report.
	 */
	JSONObject getLastLog();
}
