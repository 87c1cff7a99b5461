/*
 * Read-only holder with the same shape as FenLeiBean: name, image and playlist id.
 */
package com.lanvelor.model;

/**
 * A ranking kind, opening the playlist playlistId. image is a full URL or a path on the image host.
 */
public class PaihangBean {

	private String name;

	private String image;

	private String playlistId;

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getPlaylistId() {
		return playlistId;
	}
}
