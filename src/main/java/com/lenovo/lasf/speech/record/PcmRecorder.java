package com.lenovo.lasf.speech.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lenovo.lasf.util.LasfLogger;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on its own thread. Speech begins when
 * recording starts and ends when the thread stops, after stopRecording or a read error.
 */
public class PcmRecorder implements IRecorder {
	private static final String TAG = "PcmRecorder";
	private static final int SAMPLE_RATE = 16000;

	private IRecorderListener mListener;
	private volatile boolean mIsRecording;

	@Override
	public void setRecordListener(IRecorderListener listener) {
		mListener = listener;
	}

	@Override
	public boolean isRecording() {
		return mIsRecording;
	}

	/**
	 * Throws when the microphone cannot be opened; then nothing is reported to the listener.
	 */
	@Override
	public void startRecording() {
		final int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
		try {
			record.startRecording();
		} catch (Exception e) {
			record.release();
			throw e;
		}
		mIsRecording = true;
		new Thread("pcm-recorder") {
			@Override
			public void run() {
				mListener.onSpeechBegin();
				byte[] buf = new byte[bufSize];
				try {
					while (mIsRecording) {
						int len = record.read(buf, 0, buf.length);
						if (len < 0) {
							LasfLogger.w(TAG, "read error " + len);
							break;
						}
						mListener.onRecordData(buf, len, System.currentTimeMillis());
						mListener.onVolumeChanged(volume(buf, len));
					}
				} finally {
					mIsRecording = false;
					record.stop();
					record.release();
					mListener.onSpeechEnd();
				}
			}
		}.start();
	}

	/**
	 * The thread ends after its current read.
	 */
	@Override
	public void stopRecording() {
		mIsRecording = false;
	}

	/**
	 * Level in dB of the mean square of the little-endian samples; 0 for silence.
	 */
	private static float volume(byte[] buf, int len) {
		double sum = 0;
		for (int i = 0; i + 1 < len; i += 2) {
			short s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
			sum += s * s;
		}
		double meanSquare = sum / Math.max(1, len / 2);
		return meanSquare < 1 ? 0 : (float) (10 * Math.log10(meanSquare));
	}
}
