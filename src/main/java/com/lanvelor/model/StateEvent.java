/*
 * Carries one login-state change as two ints fixed at construction; only getters read them, so an
 * event never changes after it is posted.
 */
package com.lanvelor.model;

/**
 * EventBus event of a login-state change: state (-1 = the keepalive keeps failing) and the
 * sign-in client's code.
 */
public class StateEvent {

	private int state;

	private int code;

	public StateEvent(int state, int code) {
		this.state = state;
		this.code = code;
	}

	public int getState() {
		return state;
	}

	public int getCode() {
		return code;
	}
}
