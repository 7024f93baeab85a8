/*
 * Plain mutable holder pairing a recognized string with its float confidence.
 */
package cn.nornetro.app;

class RecResult {
	public String string;// 识别结果字符串
	public float confidence;
}
