/*
 * Read-only holder with no setters, pairing a page of songs with a page of singers.
 */
package com.lanvelor.model;

/**
 * Answer of the online search: the matching songs and the matching singers.
 */
public class AllSearchModel {

	private GeMingModel songs;

	private GeXingModel singers;

	public GeMingModel getSongs() {
		return songs;
	}

	public GeXingModel getSingers() {
		return singers;
	}
}
