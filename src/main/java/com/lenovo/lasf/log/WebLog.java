/*
 * Keeps the log of one recognition session as a JSON object. The constructor records both begin
 * and end time as now, with confidence 0 and an empty result. close later overwrites end time,
 * confidence and result, adds the request logs and marks the log closed. Every write goes through
 * putData, which prints and swallows a JSONException.
 */
package com.lenovo.lasf.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The log of one web recognition session: engine, domain, begin and end time, confidence, result
 * text and the HTTP request logs.
 */
public class WebLog extends JSONObject {
	private boolean isClosed;
	public boolean isAborted;

	public WebLog(String vdm) {
		putData("egt", "thinkit-net");
		// A null or empty domain is stored as the text "null", so the key is never left out.
		putData("vdm", vdm == null || "".equals(vdm) ? "null" : vdm);
		putData("brt", System.currentTimeMillis());
		putData("ert", System.currentTimeMillis());
		putData("rcf", 0);
		putData("rcn", "");
	}

	public void close(int rcf, String result, JSONArray pst) {
		// put replaces an existing key, so repeated calls keep only the last values.
		putData("ert", System.currentTimeMillis());
		putData("rcf", rcf);
		putData("rcn", result);
		putData("pst", pst);
		isClosed = true;
	}

	public boolean isAborted() {
		return isAborted;
	}

	public boolean isClosed() {
		return isClosed;
	}

	private void putData(String key, String value) {
		try {
			put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void putData(String key, long value) {
		try {
			put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void putData(String key, JSONArray value) {
		try {
			put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
