package cn.nornetro.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import cn.nornetro.upload.Constants;
import cn.thinkit.libtmfe.test.JNI;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import set.AppConfig;

/**
 * Records 16 kHz mono 16-bit audio while recording is on and isTails is false, feeds it to the
 * front end and queues the compressed speech in MFE.backDataList for PostThread. Posts 1 at the
 * start of speech, 2 when recording ends and 13 when the recorder fails.
 */
public class RecordThread implements Runnable {

	private static final String TAG = "RecordThread";
	private static final int SAMPLE_RATE = 16000;
	private static final int FRAME_BYTES = 640; // 20 ms

	/**
	 * Set by tapping the volume image to end the recording; cleared when a recording starts.
	 */
	public static volatile boolean isTails = false;
	/**
	 * Level 0..13 of the last 20 ms read, shown by MFE as the volume image.
	 */
	public volatile int mVolume = 0;
	private volatile boolean isRecording = false;
	private String fileName;
	private Context mContext;
	private Handler mHandler;
	private JNI mEngine;
	private AppConfig mConfig;

	public RecordThread(Context context, Handler handler, JNI engine, AppConfig config) {
		mContext = context;
		mHandler = handler;
		mEngine = engine;
		mConfig = config;
	}

	public void setRecording(boolean recording) {
		isRecording = recording;
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * The raw PCM goes to this file when data keeping is on.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void run() {
		isTails = false;
		AudioRecord record = null;
		FileOutputStream pcmOut = null;
		byte[] pcm = new byte[FRAME_BYTES];
		byte[] out = new byte[4096];
		boolean speaking = false;
		try {
			int bufSize = Math.max(FRAME_BYTES * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("recorder not initialized");
			}
			if (mConfig.logDirExists() && mConfig.isDataKeep()) {
				pcmOut = new FileOutputStream(fileName);
			}
			mEngine.mfeStart();
			record.startRecording();
			UploadTask.accept(Constants.INFO_SOURCE_RECORD, 1, System.currentTimeMillis(), "开始录音", 0, mContext, MFE.mSessionId, 0);
			while (isRecording && !isTails) {
				int len = record.read(pcm, 0, pcm.length);
				if (len < 0) {
					throw new IllegalStateException("read error " + len);
				}
				if (pcmOut != null) {
					pcmOut.write(pcm, 0, len);
				}
				mVolume = volume(pcm, len);
				mEngine.mfeSendDataByte(pcm, len);
				int det = mEngine.mfeDetect();
				if (det == 1 && !speaking) {
					speaking = true;
					UploadTask.accept(Constants.INFO_SOURCE_RECORD, 2, System.currentTimeMillis(), "语音开始", 0, mContext, MFE.mSessionId, 0);
					mHandler.sendEmptyMessage(1);
				}
				queue(out, mEngine.mfeGetCallbackData(out, out.length), false);
				// 2: end of speech, 3: no speech within the time allowed
				if (det == 2 || det == 3) {
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "recording failed:" + e.getMessage());
			close(record, pcmOut);
			isRecording = false;
			mHandler.sendEmptyMessage(13);
			return;
		}
		close(record, pcmOut);
		mEngine.mfeStop();
		UploadTask.accept(Constants.INFO_SOURCE_RECORD, 3, System.currentTimeMillis(), "录音结束", 0, mContext, MFE.mSessionId, 0);
		queue(out, mEngine.mfeGetCallbackData(out, out.length), true);
		isRecording = false;
		mHandler.sendEmptyMessage(2);
	}

	private void close(AudioRecord record, FileOutputStream pcmOut) {
		if (record != null) {
			try {
				record.stop();
			} catch (Exception ignore) {
			}
			record.release();
		}
		if (pcmOut != null) {
			try {
				pcmOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queues len bytes of out; the last chunk is queued even when empty.
	 */
	private void queue(byte[] out, int len, boolean isLast) {
		if (len <= 0 && !isLast) {
			return;
		}
		CallbackData data = new CallbackData(Arrays.copyOf(out, Math.max(len, 0)), isLast);
		synchronized (MFE.backDataList) {
			MFE.backDataList.add(data);
			MFE.backDataList.notifyAll();
		}
	}

	/**
	 * Mean absolute sample value on a log scale: about 30 or less gives 0, 1000 gives 6 and full
	 * scale gives 13.
	 */
	private static int volume(byte[] pcm, int len) {
		int n = len / 2;
		if (n == 0) {
			return 0;
		}
		long sum = 0;
		for (int i = 0; i < n; i++) {
			sum += Math.abs((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
		}
		int v = (int) ((Math.log10(1 + (double) sum / n) - 1.5) * 13 / 3);
		return v < 0 ? 0 : (v > 13 ? 13 : v);
	}
}
