/*
 * Holds one mutable username for the signed-in user, which the getter returns exactly as the
 * setter stored it.
 */
package com.lanvelor.model;

/**
 * The signed-in user, posted on the EventBus after a login.
 */
public class UserInfo {

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
