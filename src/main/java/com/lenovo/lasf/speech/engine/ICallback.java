package com.lenovo.lasf.speech.engine;

import android.os.Bundle;

/**
 * Recognition events an engine reports, the same set as RecognitionService.Callback.
 */
public interface ICallback {
	void readyForSpeech(Bundle params);
	void beginningOfSpeech();
	void bufferReceived(byte[] buffer);
	void rmsChanged(float rmsdB);
	void endOfSpeech();
	void partialResults(Bundle partialResults);
	void results(Bundle results);
	void error(int error);
}
