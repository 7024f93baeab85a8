package cn.nornetro.upload.util;

public class StringUtil {

	/**
	 * True for null and for "", false for anything else (a blank "  " is not empty).
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
