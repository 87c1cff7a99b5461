/*
 * Read-only envelope; data is typed Object, so the reader must cast or convert it.
 */
package com.lanvelor.model;

/**
 * Envelope of every catalogue answer: code 0 is success, data the encrypted payload (a string).
 */
public class HttpData {

	private int code;

	private Object data;

	public int getCode() {
		return code;
	}

	public Object getData() {
		return data;
	}
}
