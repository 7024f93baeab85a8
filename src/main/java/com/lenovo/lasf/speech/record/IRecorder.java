/*
 * A recorder that reports audio and speech events to the listener set on it.
 */
package com.lenovo.lasf.speech.record;

public interface IRecorder {
	void setRecordListener(IRecorderListener listener);
	boolean isRecording();
	void startRecording();
	void stopRecording();
}
