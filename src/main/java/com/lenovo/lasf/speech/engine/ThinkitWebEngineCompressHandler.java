/*
 * Drives a native front end on a looper thread: message codes trigger init, start with reloaded
 * parameters, per-chunk feeding and detection, stop, release and abort. Three flags record whether
 * speech has begun, has ended, and whether a data piece is open, so each begin and end callback
 * fires once per segment; start clears them. After each chunk, pending compressed output is
 * drained into a shared buffer and passed to the callback on this same thread.
 */
package com.lenovo.lasf.speech.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.thinkit.libtmfe.test.JNI;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.LasfConstant;
import com.lenovo.lasf.util.LasfLogger;

class ThinkitWebEngineCompressHandler extends Handler {
	private static final String TAG = "ThinkitWebEngineCompressHandler";
	private ICallback mCallback;
	/**
	 * Shared by all instances and reused for every data message, so the bytes passed to
	 * onCompressData are valid only until the next chunk is handled.
	 */
	public static final byte[] BUFFER_4096 = new byte[4096];
	private boolean calledOnCompressBeginOfSpeech;
	private boolean calledOnCompressEndOfSpeech;
	private boolean calledPartData;
	private boolean mIsContinuousRecognition;

	public JNI jni = new JNI();

	public static final int WHAT_MFE_INIT = 1;
	public static final int WHAT_MFE_START = 2;
	public static final int WHAT_SEND_DATA = 3;
	public static final int WHAT_MSR_STOP = 4;
	public static final int WHAT_MFE_RELEASE = 5;
	public static final int WHAT_ABORT = 6;

	public ThinkitWebEngineCompressHandler(ICallback callback, Looper looper) {
		super(looper);
		mCallback = callback;
	}

	/**
	 * 是否为连续识别. 连续识别时使用固定的检测参数, 否则部分参数从设置中读取.
	 * 
	 * @param continuous
	 */
	public void setContinuousRecognition(boolean continuous) {
		mIsContinuousRecognition = continuous;
	}

	private void clearStatus() {
		calledPartData = false;
		calledOnCompressBeginOfSpeech = false;
		calledOnCompressEndOfSpeech = false;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		int iRet;
		switch (msg.what) {
		case WHAT_ABORT:
			LasfLogger.i(TAG, this + ", what===>WHAT_ABORT");
			jni.mfeStop();
			mCallback.onCompressAbort();
			break;
		case WHAT_MFE_INIT:// 初始化
			LasfLogger.i(TAG, this + ", what===>WHAT_MFE_INIT");
			// Init then open; a non-zero return from either is reported as error 19999 and ends
			// handling.
			iRet = jni.mfeInit(16000, 7);
			if (iRet != 0) {
				mCallback.onCompressError(19999, "mfe初始化失败");
				break;
			}
			iRet = jni.mfeOpen();
			if (iRet != 0) {
				mCallback.onCompressError(19999, "mfe初始化失败");
				break;
			}

			Log.d(TAG, "mfe 初始化成功");
			break;
		case WHAT_MFE_START:
			// Flags are cleared and the front end stopped before parameters are reloaded, so each
			// start begins a fresh session with current settings.
			clearStatus();
			LasfLogger.i(TAG, this + ", what===>WHAT_MFE_START");
			jni.mfeStop();
			reloadJniParms();
			iRet = jni.mfeStart();
			if (iRet == 0) {
				Log.d(TAG, this + ".mfeStart() == 0");
				mCallback.onCompressThreadReady();
			} else {
				mCallback.onCompressError(19999, "mfe启动失败");
			}
			break;
		case WHAT_SEND_DATA:
			LasfLogger.v(TAG, this + ", what===>WHAT_SEND_DATA");
			final Object[] data = (Object[]) msg.obj;
			byte[] pDataBuf = (byte[]) data[0];
			// The length arrives boxed as an Integer beside the copied array.
			int iLen = (Integer) data[1];

			jni.mfeSendDataByte(pDataBuf, iLen);
			int detect = jni.mfeDetect();
			LasfLogger.v(TAG, "jni.mfeDetect()==" + detect);

			// 根据检测结果回调语音开始/结束及数据段开始/结束
			if (detect == 0) {
				if (calledOnCompressBeginOfSpeech && calledPartData) {
					mCallback.onCompressEndPieceOfData();
					calledPartData = false;
				}
			} else if (1 == detect) {
				if (!calledOnCompressBeginOfSpeech) {
					calledOnCompressBeginOfSpeech = true;
					mCallback.onCompressBeginOfSpeech();
				}
				if (!calledPartData) {
					mCallback.onCompressBeginPieceOfData();
					calledPartData = true;
				}
			} else if (2 == detect) {
				if (calledPartData) {
					mCallback.onCompressEndPieceOfData();
					calledPartData = false;
				}
				if (!calledOnCompressEndOfSpeech) {
					calledOnCompressEndOfSpeech = true;
					mCallback.onCompressEndOfSpeech();
				}
			} else if (detect > 2) {
				mCallback.onCompressError(3, "未检测到声音");
			}

			// Output is drained after every chunk, including after an end or error callback.
			int callbackLen = jni.mfeGetCallbackData(BUFFER_4096, BUFFER_4096.length);
			if (callbackLen > 0) {
				mCallback.onCompressData(BUFFER_4096, 0, callbackLen);
			}
			break;
		case WHAT_MSR_STOP:
			LasfLogger.i(TAG, this + ", what===>WHAT_MFE_STOP");
			jni.mfeStop();

			// An open piece is closed before speech end so the HTTP side sees begin and end calls
			// in matching pairs.
			if (calledPartData) {
				mCallback.onCompressEndPieceOfData();
				calledPartData = false;
			}

			// Speech that began ends here unless the detector already ended it; a stop with no
			// speech at all is reported as no sound.
			if (calledOnCompressBeginOfSpeech && !calledOnCompressEndOfSpeech) {
				calledOnCompressEndOfSpeech = true;
				mCallback.onCompressEndOfSpeech();
			} else if (!calledOnCompressBeginOfSpeech) {
				mCallback.onCompressError(3, "未检测到声音");
			}
			break;
		case WHAT_MFE_RELEASE:
			LasfLogger.i(TAG, this + ", what===>WHAT_MFE_RELEASE");
			// Close precedes exit, mirroring init followed by open.
			jni.mfeClose();
			jni.mfeExit();
			break;
		default:
			break;
		}
	}

	/**
	 * Settings are stored as strings and parsed with Integer.parseInt, with the shown defaults
	 * when a key is absent; a non-numeric value throws NumberFormatException on the handler
	 * thread. Continuous mode uses fixed values for four parameters, while the other mode sets one
	 * fixed and reads two from settings.
	 */
	private synchronized void reloadJniParms() {
		final SharedPreferences lasfSetting = TheApplication.getInstance().getSharedPreferences(LasfConstant.SP_NAME,
				Context.MODE_MULTI_PROCESS);
		int PARAM_OFFSET = Integer.parseInt(lasfSetting.getString("PARAM_OFFSET", "0"));
		jni.mfeSetParam(8, PARAM_OFFSET);
		int PARAM_ENERGY_THRESHOLD_SP = Integer.parseInt(lasfSetting.getString("PARAM_ENERGY_THRESHOLD_SP", "320"));
		jni.mfeSetParam(6, PARAM_ENERGY_THRESHOLD_SP);
		int PARAM_ENERGY_THRESHOLD_EP = Integer.parseInt(lasfSetting.getString("PARAM_ENERGY_THRESHOLD_EP", "280"));
		jni.mfeSetParam(7, PARAM_ENERGY_THRESHOLD_EP);
		int PARAM_VOICE_POINT = Integer.parseInt(lasfSetting.getString("PARAM_VOICE_POINT", "800"));
		jni.mfeSetParam(11, PARAM_VOICE_POINT);

		if (mIsContinuousRecognition) {
			jni.mfeSetParam(10, 1);
			jni.mfeSetParam(5, 60);
			jni.mfeSetParam(3, 14);
			jni.mfeSetParam(9, 120);
		} else {
			jni.mfeSetParam(10, 0);
			int PARAM_SLEEP_TIMEOUT = Integer.parseInt(lasfSetting.getString("PARAM_SLEEP_TIMEOUT", "12"));
			jni.mfeSetParam(5, PARAM_SLEEP_TIMEOUT);
			int PARAM_MAX_SP_PAUSE = Integer.parseInt(lasfSetting.getString("PARAM_MAX_SP_PAUSE", "50"));
			jni.mfeSetParam(3, PARAM_MAX_SP_PAUSE);
		}
	}

	/**
	 * Implemented by ThinkitWebEngine; every method is called on this handler's looper thread.
	 */
	public static interface ICallback {
		public void onCompressThreadReady();

		public void onCompressBeginPieceOfData();

		public void onCompressData(byte[] buffer, int offset, int len);

		public void onCompressEndPieceOfData();

		public void onCompressBeginOfSpeech();

		public void onCompressEndOfSpeech();

		public void onCompressError(int error, String msg);

		public void onCompressAbort();
	}
}
