/*
 * Read-only holder of one field, with no setter.
 */
package com.lanvelor.model;

/**
 * A song language; its name is the keyword of the song search.
 */
public class LangBean {

	private String name;

	public String getName() {
		return name;
	}
}
