/*
 * Records microphone audio, feeds it to a native front end that detects speech, and hands the
 * front end's output to the caller's Handler while a ThinkitWebEngineHttpThread talks to the
 * recognition server. Calls go in order: initSpeech stores the Handler, then startListen opens the
 * front end, starts the HTTP thread and starts the record thread. The record thread posts numbered
 * messages carrying volume, audio chunks and begin and end markers. The HTTP thread's result or
 * error is moved to the UI thread, posted to the Handler as a response or error message, and
 * logged by broadcast to UpdateLogReceiver. mFlagAbortRecoding, set by the timeout and by
 * abortAll, ends the record loop.
 */
package com.lenovo.lasf.speech;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import cn.nornetro.upload.util.AndroidUtil;
import cn.thinkit.libtmfe.test.JNI;

import com.java.expand.domain.ReconizeResponse;
import com.lenovo.lasf.log.LasfLog;
import com.lenovo.lasf.log.WebLog;
import com.lenovo.lasf.speech.engine.ThinkitWebEngineHttpThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import set.AppConfig;

public class LasfMainActivity extends Activity implements ThinkitWebEngineHttpThread.ICallback
{
	static
	{
		// The native library is loaded once, when the class is initialized, so it is present
		// before any method of jni runs.
		System.loadLibrary("lenovo-tmfe30");
	}

	private static final String TAG = "LasfMainActivity";
	JNI jni = new JNI();

	protected volatile ThinkitWebEngineHttpThread httpThread;
	protected boolean mSavePcm = true;
	protected boolean mSaveDat = false;

	private String mDomain;
	private boolean mIsContinuousRecognition;
	private String mCallingPackage = null;

	private long mBeginTime;
	private WebLog mWebLog;
	private volatile boolean mIsRecoding = false;
	private Handler mfeHandler;

	protected volatile boolean mFlagAbortRecoding = false;
	/**
	 * In milliseconds: a recording is aborted 10 seconds after it starts.
	 */
	private static int RECORD_TIMEOUT = 10000;
	public static long mStartRecordTm = 0;
	/**
	 * Only sets the flag; the record loop sees it after its current read returns, then sends
	 * messages 2 and 100 and stops.
	 */
	private Runnable recordTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.i(TAG,"record timeout,stop record!");
			mFlagAbortRecoding = true;
		}
	};

	private void startRecord()
	{
		// Cleared first so that an abort from an earlier session does not end the new recording at
		// once.
		mFlagAbortRecoding = false;

		recordThread = new Thread()
		{
			public void run()
			{
				FileOutputStream tPcmOut = null;
				FileOutputStream tDatOut = null;
				if (mSavePcm)
				{
					try
					{
						File tParentDir = new File(AppConfig.getInstance(LasfMainActivity.this).getPcmDir());
						if (!tParentDir.exists())
						{
							tParentDir.mkdirs();
						}
						// The file is named after ThinkitWebEngineHttpThread.ixid, and
						// FileOutputStream truncates, so a recording with the same ixid replaces
						// the earlier file.
						File tPcmFile = new File(tParentDir, ThinkitWebEngineHttpThread.ixid + ".pcm");
						tPcmOut = new FileOutputStream(tPcmFile);
					}
					catch (Exception e1)
					{
						// If the folder or file cannot be opened, tPcmOut stays null and recording
						// goes on without saving.
						e1.printStackTrace();
					}
				}
				if (mSaveDat)
				{
					try
					{
						File tParentDir = new File(Environment.getExternalStorageDirectory(), ".lasf/lite/pcms");
						tParentDir.mkdirs();
						File tDatFile = new File(tParentDir, ThinkitWebEngineHttpThread.ixid + ".dat");
						tDatOut = new FileOutputStream(tDatFile);
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
				int sampleRate = 16000;
				// 16 kHz, mono, 16-bit PCM; the recorder's minimum buffer size is also the size of
				// every read.
				final int minRecBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecBufSize);
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				try
				{
					int buffer_size = minRecBufSize;
					// Any pending timeout from an earlier recording is removed first, so only one
					// timer is running.
					mfeHandler.removeCallbacks(recordTimeoutRunnable);
					mfeHandler.postDelayed(recordTimeoutRunnable, RECORD_TIMEOUT);
					recordInstance.startRecording();
					Log.d(TAG, "startRecording ok");
					byte[] audioData = new byte[buffer_size];
					// Holds the front end's output; its length is passed as the capacity to
					// mfeGetCallbackData.
					byte[] tmp = new byte[buffer_size * 2];
					boolean hasSendBegin = false;
					boolean hasSendEnd = false;
					while (true)
					{
						int len = recordInstance.read(audioData, 0, audioData.length);
						// Raw audio is saved before the length check, and only reads that returned
						// bytes are written.
						if (mSavePcm && tPcmOut != null && len > 0)
						{
							try
							{
								tPcmOut.write(audioData, 0, len);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						// Any negative length is an error code of the recorder.
						if (len < 0)
						{
							throw new IllegalStateException("read data error!");
						}
						else
						{
							jni.mfeSendDataByte(audioData, len);
							int det = jni.mfeDetect();
							// Message 1 is sent once per recording, on the first pass where the
							// detector returns 1.
							if (1 == det && !hasSendBegin)
							{
								hasSendBegin = true;
								mfeHandler.sendEmptyMessage(1);
							}
							Log.d(TAG, "***** det=" + det);
			
							int nBytes = jni.mfeGetCallbackData(tmp, tmp.length);
							Log.d(TAG, "callback len = " + nBytes);
							if (nBytes > 0)
							{
								// A copy is sent because tmp is overwritten on the next pass, so
								// each message owns its own bytes.
								byte[] tByteData = Arrays.copyOf(tmp, nBytes);
								Log.d(TAG, "tmp len = " + tByteData.length);
								// The volume is measured on the front end's output, not on the raw
								// microphone data.
								double tTmpCalVol = calculateVolume(tByteData, tByteData.length);
								// Message 4 carries the volume as a boxed Double; message 40
								// carries the audio chunk.
								Message volumeMsg = mfeHandler.obtainMessage(4, tTmpCalVol);
								mfeHandler.sendMessage(volumeMsg);
								Message bodyMsg = mfeHandler.obtainMessage(40, tByteData);
								mfeHandler.sendMessage(bodyMsg);
								if (mSaveDat && tDatOut != null)
								{
									try
									{
										tDatOut.write(tByteData, 0, tByteData.length);
										tDatOut.flush();
									}
									catch (IOException e)
									{
										e.printStackTrace();
									}
								}
							}
							// Messages 2 and 100 go out at most once: an abort, the end of speech
							// (2) or no voice (3) each lead to a break in this same pass.
							if (mFlagAbortRecoding || ((2 == det || 3 == det) && !hasSendEnd))
							{
								hasSendEnd = true;
								mfeHandler.sendEmptyMessage(2);
								mfeHandler.sendEmptyMessage(100);
							}
							if (mFlagAbortRecoding)
							{
								break;
							}
							// keep recording only while the detector reports state 0 or 1
							if (det != 0 && det != 1)
							{
								break;
							}
			
						}
					}
				}
				catch (IllegalStateException e)
				{
					// On a read error the handler gets message 13 instead of messages 2 and 100.
					mfeHandler.sendEmptyMessage(13);
					e.printStackTrace();
				}
				finally
				{
					try
					{
						// Stop and release are guarded separately, so a failing stop still lets
						// release run and the files close.
						recordInstance.stop();
					}
					catch (Exception ignore)
					{
					}
					try
					{
						recordInstance.release();
					}
					catch (Exception ignore)
					{
					}
					if (tPcmOut != null)
					{
						try
						{
							tPcmOut.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					if (tDatOut != null)
					{
						try
						{
							tDatOut.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			};
		};
		recordThread.start();
	}
	
	/**
	 * Reads bytes as little-endian 16-bit samples and sums each square divided by the byte count,
	 * then takes 20·log10(sum/32767) clamped to 0–100. Example: two samples of 1000 in 4 bytes
	 * give 250000 + 250000 = 500000; 500000/32767 ≈ 15.26, so the volume is about 23.7. Silence
	 * gives log10(0), which is −Infinity, and is clamped to 0.
	 */
	private double calculateVolume(byte[] tmp, int len)
	{
		if (len == 0)
			len = 1;
		int temp = 0;
		for (int j = 0; j < len; j += 2)
		{
			short v = (short) (tmp[j + 1] << 8 | (tmp[j] & 0xff));
			temp += v * v / len;
		}
		double volume = 20.0 * Math.log10((double) temp / Short.MAX_VALUE);
		if (volume < 0)
			volume = 0;
		if (volume > 100)
			volume = 100;
		return volume;
	}
	
	volatile Thread recordThread;
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A recording still running is stopped, and its thread has ended, before the front end
		// closes.
		if (httpThread != null)
		{
			abortAll();
			try
			{
				recordThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		endMfe();
	}

	
	/**
	 * Makes up to two attempts. Each return code is OR-ed into r, so any nonzero code fails the
	 * attempt, and a failed attempt is shut down before the retry. The parameter set depends on
	 * mIsContinuousRecognition. If both attempts fail, a toast is shown, but startListen carries
	 * on.
	 */
	private void startMfe()
	{
		int r = -1;
		for (int retryCount = 2; retryCount > 0 && r != 0; retryCount--)
		{
			// Reset on each attempt so a failure in the first attempt does not count against the
			// second.
			r = 0;
			r |= jni.mfeInit(16000, 7);
			r |= jni.mfeOpen();
			jni.mfeSetParam(8, 0);
			jni.mfeSetParam(6, 320);
			jni.mfeSetParam(7, 280);
			jni.mfeSetParam(11, 8);

			if (mIsContinuousRecognition)
			{
				jni.mfeSetParam(10, 1);
				jni.mfeSetParam(5, 60);
				jni.mfeSetParam(3, 14);
				jni.mfeSetParam(9, 120);
			}
			else
			{
				jni.mfeSetParam(10, 0);
				jni.mfeSetParam(5, 12);
				jni.mfeSetParam(3, 50);
			}
			r |= jni.mfeStart();
			if (r != 0)
			{
				endMfe();
			}
		}
		if (r != 0)
		{
			endMfe();
			Toast.makeText(LasfMainActivity.this, "mfe init error", Toast.LENGTH_LONG).show();
		}
	}
	
	private void endMfe()
	{
		jni.mfeStop();
		jni.mfeClose();
		jni.mfeExit();
	}

	
	/**
	 * Must run before startListen, since the record loop and the result paths all post to
	 * mfeHandler.
	 */
	public void initSpeech(Handler handler)
	{
		mfeHandler = handler;
		Log.d(TAG, "onCreate");

		Log.d(TAG, "start mfe ok");
		Log.d(TAG, "create dialog view ok");
		Log.d(TAG, "set dialog view ok");
	}
	
	public void startListen()
	{
		
		Log.i(TAG, "create dialog view ok");
		// The front end is opened before the record thread starts, so the first mfeSendDataByte
		// finds it running.
		startMfe();
		httpThread = new ThinkitWebEngineHttpThread(this, this, mDomain, -1, false);
		httpThread.start();
		startRecord();
		// Start time used as the beginning of the LasfLog built when the session finishes.
		mBeginTime = System.currentTimeMillis();
		mWebLog = new WebLog(mDomain);

		Log.d(TAG, "start record ok");
	}

	@Override
	public void onHttpThreadError(final int errorCode, String msg, JSONArray logs, final long ixid)
	{
		// The callback runs on the HTTP thread; runOnUiThread moves the finishing work to the UI
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				finishWithError(errorCode, true, "failed", ixid);
			}
		});
		
	}

	@Override
	public void onHttpThreadResult(final int confidence, final String rawResult, String semanticResult, final List<String> focusResult, JSONArray logs,
			final long ixid)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Unlike the overload below, this passes no original JSON text and no focus list.
				finishWithResult(confidence, rawResult, null, null, null, ixid);
			}
		});
	}


	@Override
	public void onHttpThreadResult(final int confidence, final String rawResult, String semanticResult, final List<String> focusResult, JSONArray logs, final String originJsonText, final long ixid)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				finishWithResult(confidence, rawResult, null, originJsonText, focusResult, ixid);
			}
		});
	}
	

	
	/**
	 * Partial results are ignored.
	 */
	@Override
	public void onHttpThreadPartResult(int confidence, String rawText, long ixid)
	{
		
	}	

	/**
	 * Parses the original JSON into a response and adds the ixid, the JSON text and the device id,
	 * then posts it as message 3. Then it shuts the front end, closes mWebLog with the HTTP
	 * request logs, and broadcasts the session log.
	 */
	private void finishWithResult(final int confidence, final String rawText, final String ext, final String originJsonText, final List<String> focusResult, final long ixid)
	{
		Log.d(TAG, "result end, success! " + rawText);
		ReconizeResponse response = ReconizeResponse.fromJson2Response(originJsonText);
		if(response != null)
		{
			Log.i(TAG, response.toString());
			response.setIxid(ixid);
			response.setOrignJson(originJsonText);
			response.setUserId(AndroidUtil.getInstance(LasfMainActivity.this).getDeviceId());
			Message msg = mfeHandler.obtainMessage(3,response);
			mfeHandler.sendMessage(msg);
		}
		else
		{
			// A response that cannot be built is reported as error 500, which also closes the session.
			finishWithError(500, true, "failed", ixid);
			return;
		}
		
		endMfe();
		JSONArray httpLogs = null;
		if (httpThread == null)
		{
			// With no HTTP thread, an empty array is logged.
			httpLogs = new JSONArray();
		}
		else
		{
			httpLogs = httpThread.getRequestLogs();
		}
		if (httpLogs != null)
		{
			mWebLog.close(confidence, rawText + "", httpLogs);
		}
		try
		{
			LasfLog la = new LasfLog("", mBeginTime, System.currentTimeMillis(), new ArrayList<WebLog>()
			{
				{
					add(mWebLog);
				}
			}, "success");
			updateLog(la);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Ends the record loop through the flag and aborts the HTTP thread, so httpThread must already
	 * exist.
	 */
	private void abortAll()
	{
		mFlagAbortRecoding = true;
		httpThread.abort();
	}

	/**
	 * Posts message 8, shuts the front end and aborts recording and HTTP. It then closes mWebLog
	 * with confidence 0 and the text "[error]", and logs the session under the status in stat.
	 */
	private void finishWithError(final int errorCode, boolean realError, String stat, long ixid)
	{
		Log.d(TAG, "onErrorBack " + errorCode);
		mfeHandler.sendEmptyMessage(8);
		endMfe();
		abortAll();
		JSONArray httpLogs = null;
		if (httpThread == null)
		{
			httpLogs = new JSONArray();
		}
		else
		{
			httpLogs = httpThread.getRequestLogs();
		}
		if (httpLogs != null)
		{
			mWebLog.close(0, "[error]", httpLogs);
		}
		try
		{
			LasfLog la = new LasfLog("", mBeginTime, System.currentTimeMillis(), new ArrayList<WebLog>()
			{
				{
					add(mWebLog);
				}
			}, stat);

			updateLog(la);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The log goes out as text in the "log_text" extra of an explicit broadcast to
	 * UpdateLogReceiver.
	 */
	private void updateLog(LasfLog logObject)
	{
		Log.d(TAG, "send update log task to UpdateLogReceiver");
		Intent intent = new Intent(this, UpdateLogReceiver.class);
		intent.putExtra("log_text", logObject.toString());
		sendBroadcast(intent);
	}
}
