package com.lenovo.lasf.speech.view;

import android.os.Bundle;

/**
 * Error and result callbacks from LasfLiteDialogView.
 */
public interface OnResultBackListener {
	void onErrorBack(int error);
	void onResultBack(Bundle results);
}
