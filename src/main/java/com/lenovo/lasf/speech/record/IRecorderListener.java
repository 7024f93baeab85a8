package com.lenovo.lasf.speech.record;

/**
 * Called on the recorder's thread. dataBuffer is reused for the next read, so only its first
 * length bytes are valid, and only during the call.
 */
public interface IRecorderListener {
	void onRecordData(byte[] dataBuffer, int length, long timeMillisecond);
	void onSpeechBegin();
	void onSpeechEnd();
	void onVolumeChanged(float volumeSize);
}
