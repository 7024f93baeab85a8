/*
 * Callbacks for the dialog's stop and cancel buttons.
 */
package com.lenovo.lasf.speech.view;

public interface OnBtnClickListener {
	void onBtnStopClick();
	void onBtnCancelClick();
}
