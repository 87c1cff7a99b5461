/*
 * Read-only page holder. Comparing items.size() with itemCount tells whether more pages remain.
 */
package com.lanvelor.model;

import java.util.List;

/**
 * One page of songs; itemCount is the total number of songs of the query, not of this page.
 */
public class GeMingModel {

	private List<SongBean> items;

	private int itemCount;

	public List<SongBean> getItems() {
		return items;
	}

	public int getItemCount() {
		return itemCount;
	}
}
