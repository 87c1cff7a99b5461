/*
 * Read-only holder of one field, with no setter.
 */
package com.lanvelor.model;

/**
 * A singer area (region); its name is the keyword of the singer search.
 */
public class AreaBean {

	private String name;

	public String getName() {
		return name;
	}
}
