package com.mivetec.es.communicate.proto;

/**
 * this exception is thrown when the response of a request meet timeout.
 */
public class ResponseTimeoutException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare it. The message is always "response timeout".
	 */
	public ResponseTimeoutException() {
		super("response timeout");
	}
}
