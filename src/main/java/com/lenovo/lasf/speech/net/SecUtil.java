package com.lenovo.lasf.speech.net;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecUtil {
	/**
	 * The key sent with did and stm: the MD5 of did followed by stm, as 32 lowercase hex digits.
	 */
	public static String genKey(String did, long stm) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((did + stm).getBytes(Charset.forName("UTF-8")));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
