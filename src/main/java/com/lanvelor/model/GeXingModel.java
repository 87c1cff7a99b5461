/*
 * Read-only holder of a list of singers, with no total count.
 */
package com.lanvelor.model;

import java.util.List;

/**
 * One page of singers.
 */
public class GeXingModel {

	private List<SingerBean> items;

	public List<SingerBean> getItems() {
		return items;
	}
}
