package com.lenovo.lasf.log;

import com.lenovo.lasf.speech.engine.LasfProxyEngine;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * The session record of LasfProxyEngine.LasfLog, built from the given web logs, with the
 * session's status added. toString is its JSON.
 */
public class LasfLog extends LasfProxyEngine.LasfLog {
	public LasfLog(String pkgName, long beginTime, long endTime, List<WebLog> webLogs, String stat)
			throws JSONException, IOException {
		super(pkgName, beginTime, endTime, webLogs, stat);
	}
}
