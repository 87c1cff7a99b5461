/*
 * Holds one mutable int result code from the sign-in client, which the getter returns exactly as
 * the setter stored it.
 */
package com.lanvelor.model;

/**
 * Answer of the sign-in client (init, login, keepalive): ret_code 0 is success.
 */
public class UserResp {

	private int ret_code;

	public int getRet_code() {
		return ret_code;
	}

	public void setRet_code(int ret_code) {
		this.ret_code = ret_code;
	}
}
