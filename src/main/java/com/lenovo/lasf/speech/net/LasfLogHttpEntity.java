package com.lenovo.lasf.speech.net;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * A gzipped log body. LasfClient hands the bytes over in memory, so available() is their whole
 * length and the body is sent with a Content-Length instead of chunked.
 */
public class LasfLogHttpEntity extends InputStreamEntity {
	public LasfLogHttpEntity(InputStream gzipped) throws IOException {
		super(gzipped, gzipped.available());
		setContentEncoding("gzip");
	}
}
