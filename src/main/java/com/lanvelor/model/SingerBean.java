/*
 * Read-only holder; singerId is kept as a string, not a number.
 */
package com.lanvelor.model;

/**
 * A singer of the catalogue. image is a full URL or a path on the image host.
 */
public class SingerBean {

	private String singerId;

	private String name;

	private String image;

	public String getSingerId() {
		return singerId;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}
}
