/*
 * Wraps a failure's cause; the code is kept only in the message, e.g. "engine error 3".
 */
package com.lenovo.lasf.speech.engine;

public class EngineException extends Exception {
	public EngineException(int code, Throwable cause) {
		super("engine error " + code, cause);
	}
}
