package cn.nornetro.app;

/**
 * One chunk of compressed speech, handed from RecordThread to PostThread through
 * MFE.backDataList; isLast marks the end of the utterance (its data may be empty).
 */
class CallbackData {
	byte[] data;
	boolean isLast;

	CallbackData(byte[] data, boolean isLast) {
		this.data = data;
		this.isLast = isLast;
	}
}
