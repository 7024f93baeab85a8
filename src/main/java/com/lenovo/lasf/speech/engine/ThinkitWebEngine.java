/*
 * Adapts the engine interface to a two-stage pipeline: audio from putRecordData is queued to a
 * compress handler on its own HandlerThread, whose callbacks forward compressed chunks and segment
 * boundaries to an HTTP thread created for each recognition. Results and errors from the HTTP
 * thread become Bundles for the listener, and each recognition's WebLog is closed with its
 * outcome. mHttpThread is the shared state: null means idle, and every path that uses it reads it
 * once into a local first. initEngine must run first, since it creates the handler that all other
 * calls post to.
 */
package com.lenovo.lasf.speech.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lenovo.lasf.log.WebLog;
import com.lenovo.lasf.speech.LasfConstant;
import com.lenovo.lasf.util.LasfLogger;
import com.lenovo.lasf.util.SPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThinkitWebEngine extends AbstractEngine implements
		ThinkitWebEngineCompressHandler.ICallback, ThinkitWebEngineHttpThread.ICallback {
	public static final String TAG = "ThinkitWebEngine";

	private Context mContext;
	/**
	 * Proxy that receives readyForSpeech, beginningOfSpeech, endOfSpeech, results, partialResults
	 * and error, in the form built by the callbacks below.
	 */
	private ICallback mListener;
	/**
	 * Created on the first initEngine and reused by later ones; every call except the callbacks
	 * posts work to it.
	 */
	private ThinkitWebEngineCompressHandler mCompressHandler;
	/**
	 * Set in startRecognize and nulled by abortRecognizeAndExit; null means idle, and compress
	 * callbacks then drop their work.
	 */
	private ThinkitWebEngineHttpThread mHttpThread;

	/**
	 * One log per startRecognize, closed once with the result, an error, "[abort]" or "[waiting]",
	 * whichever comes first.
	 */
	private WebLog mWebLog;

	@Override
	public void initEngine(Context context, ICallback proxyCallback) throws EngineException {
		LasfLogger.i(TAG, this + ".initEngine(...)");
		mContext = context;
		mListener = proxyCallback;
		// The thread and handler are created only once, so a repeated initEngine only re-sends the
		// init message to the same looper.
		if (mCompressHandler == null) {
			HandlerThread handlerThread = new HandlerThread("WebEngineCompressHandler");
			handlerThread.start();
			final Looper looper = handlerThread.getLooper();
			mCompressHandler = new ThinkitWebEngineCompressHandler(this, looper);
		}
		// Native init runs later on the handler thread; a failure comes back through
		// onCompressError, not as an exception here.
		mCompressHandler.sendEmptyMessage(ThinkitWebEngineCompressHandler.WHAT_MFE_INIT);
	}

	@Override
	public void startRecognize(Intent recognizerIntent) throws Exception {
		LasfLogger.i(TAG, this + ".startRecognize()");
		final String domain = recognizerIntent.getStringExtra("speech_domain");
		// A missing or empty domain selects continuous mode; no extra gives true, while any
		// non-empty domain gives false.
		boolean isContinuousRecogntion = (domain == null || domain.length() == 0);
		LasfLogger.i(TAG, this + ", isContinuousRecogntion=" + isContinuousRecogntion);
		// Set before the start message is queued, because the handler reads the flag when it
		// reloads parameters for that start.
		mCompressHandler.setContinuousRecognition(isContinuousRecogntion);
		mCompressHandler.sendEmptyMessage(ThinkitWebEngineCompressHandler.WHAT_MFE_START);
		mWebLog = new WebLog(domain);
		// Long.MIN_VALUE is passed when no uid has been stored.
		final long uid = SPUtil.getLong(LasfConstant.KEY_UID, Long.MIN_VALUE);
		// A new HTTP thread per recognition; assigning it turns isIdle false.
		mHttpThread = new ThinkitWebEngineHttpThread(this, mContext, domain, uid, isContinuousRecogntion);
		mHttpThread.start();
	}

	@Override
	public void putRecordData(byte[] dataBuffer, int len) {
		LasfLogger.v(TAG, this + ".putRecordData(buf=..., len=" + len + ")");
		final Message msg = mCompressHandler.obtainMessage(ThinkitWebEngineCompressHandler.WHAT_SEND_DATA);
		// Copies only the first len bytes, so the queued message owns a snapshot unaffected by
		// later writes to dataBuffer; e.g. a 4096-byte buffer with len 1280 queues a 1280-byte
		// array, and a negative len throws here.
		final Object[] data = new Object[] { Arrays.copyOf(dataBuffer, len), len };
		msg.obj = data;
		mCompressHandler.sendMessage(msg);
	}

	@Override
	public void stopRecognize() {
		LasfLogger.i(TAG, this + ".stopRecognize()");
		// The 400 ms delay lets data messages queued before it, or within that window, be
		// processed before the front end is stopped.
		mCompressHandler.sendEmptyMessageDelayed(ThinkitWebEngineCompressHandler.WHAT_MSR_STOP, 400L);
	}

	@Override
	public void abortRecognizeAndExit() {
		// The field is read once because compress callbacks on the handler thread read it too.
		final ThinkitWebEngineHttpThread httpThread = mHttpThread;
		// Request logs are taken before abort so the closed log still holds them.
		JSONArray array = httpThread == null ? new JSONArray() : httpThread.getRequestLogs();
		// Only an open log is closed, so a log already closed with a result or error keeps it; the
		// aborted mark makes getLastLog return null.
		if (mWebLog != null && !mWebLog.isClosed()) {
			mWebLog.close(0, "[abort]", array);
			mWebLog.isAborted = true;
		}
		LasfLogger.w(TAG, this + ".abortRecognizeAndExit()");
		if (httpThread != null) {
			httpThread.abort();
		}
		// Nulling makes the engine idle and makes later compress callbacks skip the HTTP thread.
		mHttpThread = null;
	}

	@Override
	public void releaseEngine() {
		LasfLogger.i(TAG, this + ".releaseEngine()");
		// Queued behind pending messages, so native close runs after any queued data or stop.
		mCompressHandler.sendEmptyMessage(ThinkitWebEngineCompressHandler.WHAT_MFE_RELEASE);
	}

	@Override
	public boolean isIdle() {
		return mHttpThread == null;
	}

	@Override
	public boolean isRunning() {
		return !isIdle();
	}

	@Override
	public String getEngineType() {
		return "engine_type_web";
	}

	@Override
	public JSONObject getLastLog() {
		LasfLogger.d(TAG, this + ".getLastLog() == ...");
		if (mWebLog == null) {
			return null;
		}
		if (mWebLog.isAborted()) {
			return null;
		}
		if (mWebLog != null && !mWebLog.isClosed()) {
			final JSONArray array = mHttpThread == null ? new JSONArray() : mHttpThread.getRequestLogs();
			mWebLog.close(0, "[waiting]", array);
		}
		return mWebLog;
	}

	// [start]ThinkitWebEngineCompressHandler.ICallback
	@Override
	public void onCompressThreadReady() {
		LasfLogger.i(TAG, this + ".onCompressThreadReady()");
		// Called after the native start succeeds, so the listener hears ready only once the front
		// end is running.
		mListener.readyForSpeech(new Bundle());
	}

	@Override
	public void onCompressBeginOfSpeech() {
		LasfLogger.i(TAG, this + ".onCompressBeginOfSpeech()");
		mListener.beginningOfSpeech();
	}

	@Override
	public void onCompressData(byte[] buf, int offset, int len) {
		LasfLogger.v(TAG, this + ".onCompressData(buf=..., offset=" + offset + ", len=" + len + ")");
		// Compressed data that arrives after an abort has nulled the HTTP thread is dropped. The
		// field is read once, since an abort on another thread may null it at any moment.
		final ThinkitWebEngineHttpThread httpThread = mHttpThread;
		if (httpThread != null) {
			httpThread.write(buf, offset, len);
		}
	}

	@Override
	public void onCompressEndOfSpeech() {
		LasfLogger.i(TAG, this + ".onCompressEndOfSpeech()");
		mListener.endOfSpeech();
		// After end of speech the HTTP thread is closed so its request can finish and report a
		// result.
		final ThinkitWebEngineHttpThread httpThread = mHttpThread;
		if (httpThread != null) {
			httpThread.close();
		}
	}

	@Override
	public void onCompressError(int error, String msg) {
		LasfLogger.w(TAG, this + ".onCompressError(error=" + error + ", msg=" + msg + ")");
		// Abort runs first so the HTTP thread stops and the log is closed as "[abort]" before the
		// listener sees the error.
		abortRecognizeAndExit();
		mListener.error(error);
	}

	@Override
	public void onCompressAbort() {
		LasfLogger.i(TAG, this + ".onCompressAbort()");
		final ThinkitWebEngineHttpThread httpThread = mHttpThread;
		if (httpThread != null) {
			httpThread.abort();
		}
	}
	// [end]ThinkitWebEngineCompressHandler.ICallback

	// [start]ThinkitWebEngineCompressHandler.ICallback
	@Override
	public void onCompressBeginPieceOfData() {
		LasfLogger.i(TAG, this + ".onCompressBeginPieceOfData()");
		final ThinkitWebEngineHttpThread httpThread = mHttpThread;
		if (httpThread != null) {
			httpThread.begin();
		}
	}

	@Override
	public void onCompressEndPieceOfData() {
		LasfLogger.i(TAG, this + ".onCompressEndPieceOfData()");
		final ThinkitWebEngineHttpThread httpThread = mHttpThread;
		if (httpThread != null) {
			httpThread.end();
		}
	}
	// [end]ThinkitWebEngineCompressHandler.ICallback

	// [start]ThinkitWebEngineHttpThread.ICallback
	@Override
	public void onHttpThreadError(int error, String msg, JSONArray httpLogs, long ixid) {
		LasfLogger.w(TAG, this + ".onHttpThreadError(error=" + error + ", msg=" + msg + ")");
		// The log is closed as "[error]" before abort, so abortRecognizeAndExit finds it closed
		// and does not overwrite it.
		mWebLog.close(0, "[error]", httpLogs);
		abortRecognizeAndExit();
		mListener.error(error);
	}

	@Override
	public void onHttpThreadResult(int confidence, String rawText, String speechType, List<String> mutilResult, JSONArray httpLogs, long ixid) {
		LasfLogger.i(TAG, this + ".onHttpThreadResult(rawText=" + rawText + ", speechType=" + speechType + ", mutilResult=" + mutilResult + ")");
		// An empty or null speechType together with empty or null rawText is reported as error 4
		// instead of a result.
		if ((speechType == null || speechType.length() == 0) && (rawText == null || rawText.length() == 0)) {
			// In this situation, have No result...
			onHttpThreadError(4, "web engine can't match any result!",
					httpLogs, ixid);
		} else if (mListener != null) {

			final ArrayList<String> arrResults = new ArrayList<String>();
			arrResults.add(rawText);

			final Bundle bundle = new Bundle();

			bundle.putStringArrayList("results_recognition", arrResults);
			// Confidence is a percentage clamped into 0..1: 85 gives 0.85, 120 gives 1.0, -5 gives
			// 0.
			float retFloat = confidence / 100.0f;
			retFloat = retFloat < 0 ? 0 : retFloat;
			retFloat = retFloat > 1 ? 1 : retFloat;
			final float[] confi = { retFloat };
			bundle.putFloatArray("confidence_scores", confi);
			bundle.putString("engine_type", getEngineType());
			if (speechType != null && speechType.length() > 0) {
				bundle.putString("speech_type", speechType);
				// For contacts or app results the whole list and its first entry are added; an
				// empty list adds neither.
				if ("contacts".equals(speechType)) {
					if (mutilResult.size() > 0) {
						bundle.putStringArrayList("<$CONTACTS>", (ArrayList<String>) mutilResult);
						bundle.putString("<$CONTACT>", mutilResult.get(0));
					}
				} else if ("app".equals(speechType)) {
					if (mutilResult.size() > 0) {
						bundle.putStringArrayList("<$APPS>", (ArrayList<String>) mutilResult);
						bundle.putString("<$APPNAME>", mutilResult.get(0));
					}
				}
			}

			// rawText + "" records "null" when rawText is null, which can happen here only if
			// speechType is non-empty.
			mWebLog.close(confidence, rawText + "", httpLogs);
			mListener.results(bundle);
		}
	}

	@Override
	public void onHttpThreadPartResult(int confidence, String rawText, long ixid) {
		LasfLogger.i(TAG, this + ".onHttpThreadPartResult(confidence=" + confidence + ", rawText=" + rawText + ")");
		// Partial results close no log and carry no engine type or speech type, unlike final
		// results.
		if (mListener != null) {

			final ArrayList<String> arrResults = new ArrayList<String>();
			arrResults.add(rawText);

			final Bundle partialResults = new Bundle();

			partialResults.putStringArrayList("results_recognition", arrResults);

			float retFloat = confidence / 100.0f;
			retFloat = retFloat < 0 ? 0 : retFloat;
			retFloat = retFloat > 1 ? 1 : retFloat;
			final float[] confi = { retFloat };
			
			partialResults.putFloatArray("confidence_scores", confi);

			mListener.partialResults(partialResults);
		}
	}

	@Override
	public void onHttpThreadResult(int confidence, String rawText,
			String speechType, List<String> mutilResult, JSONArray httpLogs,
			String originJsonText, long ixid) {
		LasfLogger.i(TAG, this + ".onHttpThreadResult(rawText=" + rawText + ", speechType=" + speechType + ", mutilResult=" + mutilResult + ")");
		// Same handling as the other overload, plus the origin JSON text stored under
		// "nlp_result_origin".
		if ((speechType == null || speechType.length() == 0) && (rawText == null || rawText.length() == 0)) {
			// In this situation, have No result...
			onHttpThreadError(4, "web engine can't match any result!",
					httpLogs, ixid);
		} else if (mListener != null) {



			final ArrayList<String> arrResults = new ArrayList<String>();
			arrResults.add(rawText);

			final Bundle bundle = new Bundle();

			bundle.putString("nlp_result_origin", originJsonText);
			
			bundle.putStringArrayList("results_recognition", arrResults);
			float retFloat = confidence / 100.0f;
			retFloat = retFloat < 0 ? 0 : retFloat;
			retFloat = retFloat > 1 ? 1 : retFloat;
			final float[] confi = { retFloat };
			bundle.putFloatArray("confidence_scores", confi);
			bundle.putString("engine_type", getEngineType());
			if (speechType != null && speechType.length() > 0) {
				bundle.putString("speech_type", speechType);
				if ("contacts".equals(speechType)) {
					if (mutilResult.size() > 0) {
						bundle.putStringArrayList("<$CONTACTS>", (ArrayList<String>) mutilResult);
						bundle.putString("<$CONTACT>", mutilResult.get(0));
					}
				} else if ("app".equals(speechType)) {
					if (mutilResult.size() > 0) {
						bundle.putStringArrayList("<$APPS>", (ArrayList<String>) mutilResult);
						bundle.putString("<$APPNAME>", mutilResult.get(0));
					}
				}
			}

			mWebLog.close(confidence, rawText + "", httpLogs);
			mListener.results(bundle);
		}
	}
	// [end]ThinkitWebEngineHttpThread.ICallback
}
