/*
 * Mutable bean with a getter and setter for each field. Catalogue songs fill all the fields, while
 * local files fill only two.
 */
package com.lanvelor.model;

/**
 * A song of the catalogue (or a local media file, which has only name and filepath). accomp "2"
 * means the accompaniment is the second audio track.
 */
public class SongBean {

	private int id;

	private String name;

	private String singerName;

	/**
	 * For a local media file, this holds the file's path.
	 */
	private String filepath;

	private String p2purl;

	private String nameCap;

	private String nameFull;

	/**
	 * Kept and compared as text, for example "2", not as a number.
	 */
	private String accomp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getP2purl() {
		return p2purl;
	}

	public void setP2purl(String p2purl) {
		this.p2purl = p2purl;
	}

	public String getNameCap() {
		return nameCap;
	}

	public void setNameCap(String nameCap) {
		this.nameCap = nameCap;
	}

	public String getNameFull() {
		return nameFull;
	}

	public void setNameFull(String nameFull) {
		this.nameFull = nameFull;
	}

	public String getAccomp() {
		return accomp;
	}

	public void setAccomp(String accomp) {
		this.accomp = accomp;
	}
}
