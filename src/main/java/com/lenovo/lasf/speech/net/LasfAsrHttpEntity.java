package com.lenovo.lasf.speech.net;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.entity.ByteArrayEntity;

/**
 * Body of an ASR packet: the URL-encoded form, one '\n', then the compressed audio.
 */
public class LasfAsrHttpEntity extends ByteArrayEntity {
	public LasfAsrHttpEntity(String form, byte[] audio) {
		super(join(form, audio));
		setContentType("application/octet-stream");
	}

	private static byte[] join(String form, byte[] audio) {
		byte[] head = (form + "\n").getBytes(Charset.forName("UTF-8"));
		byte[] body = Arrays.copyOf(head, head.length + audio.length);
		System.arraycopy(audio, 0, body, head.length, audio.length);
		return body;
	}
}
