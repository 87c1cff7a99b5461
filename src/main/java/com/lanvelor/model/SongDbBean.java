/*
 * Holds one stored song row for an annotation-mapped SQLite table and lets it be passed between
 * components as a Parcelable. getSongBean and setSongBean convert to and from SongBean and carry
 * only the song's own details. The row id, collect state, sing count and time stay with this row.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 */
package com.lanvelor.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "SongDb")
public class SongDbBean implements Parcelable {

	/**
	 * Primary key of the row, separate from songId; getSongBean never uses it.
	 */
	@Id
	private int id;

	private int songId;

	private String name;

	private String filepath;

	private String p2purl;

	private String singerName;
	
	private String nameCap;
	
	private String nameFull;
	
	private int collectState;

	private int singCount;

	private String accomp;
	
	private long time;

	public SongDbBean() {}

	public String getAccomp() {
		return accomp;
	}

	public int getCollectState() {
		return collectState;
	}

	public String getFilepath() {
		return filepath;
	}
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getNameCap() {
		return nameCap;
	}
	public String getNameFull() {
		return nameFull;
	}
	
	public String getP2purl() {
		return p2purl;
	}
	
	public int getSingCount() {
		return singCount;
	}
	
	public String getSingerName() {
		return singerName;
	}
	
	/**
	 * Builds a new SongBean on each call. Its id comes from songId, not from the row id, and
	 * collectState, singCount and time are not copied into it.
	 */
	public SongBean getSongBean() {
		SongBean song = new SongBean();
		song.setId(songId);
		song.setName(name);
		song.setSingerName(singerName);
		song.setFilepath(filepath);
		song.setP2purl(p2purl);
		song.setSingerName(singerName);
		song.setNameCap(nameCap);
		song.setNameFull(nameFull);
		song.setAccomp(accomp);
		return song;
	}
	
	public int getSongId() {
		return songId;
	}
	public long getTime() {
		return time;
	}
	
	public void setAccomp(String accomp) {
		this.accomp = accomp;
	}

	public void setCollectState(int collectState) {
		this.collectState = collectState;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNameCap(String nameCap) {
		this.nameCap = nameCap;
	}
	public void setNameFull(String nameFull) {
		this.nameFull = nameFull;
	}
	public void setP2purl(String p2purl) {
		this.p2purl = p2purl;
	}
	
	public void setSingCount(int singCount) {
		this.singCount = singCount;
	}
	
	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}
	
	/**
	 * Overwrites only the song details from the given bean, so a row can be refreshed without
	 * losing its counters. id, collectState, singCount and time keep their values. A null song
	 * throws NullPointerException.
	 */
	public void setSongBean(SongBean song) {
		this.songId = song.getId();
		this.name = song.getName();
		this.singerName = song.getSingerName();
		this.filepath = song.getFilepath();
		this.p2purl = song.getP2purl();
		this.nameCap = song.getNameCap();
		this.nameFull = song.getNameFull();
		this.accomp = song.getAccomp();
	}
	
	public void setSongId(int songId) {
		this.songId = songId;
	}
	
	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is a contract with the Parcel constructor below: twelve values, as ints,
		// strings and a long, in this exact sequence. A new field must go in the same position in
		// both places.
		dest.writeInt(id);
		dest.writeInt(songId);
		dest.writeString(name);
		dest.writeString(filepath);
		dest.writeString(p2purl);
		dest.writeString(singerName);
		dest.writeString(nameCap);
		dest.writeString(nameFull);
		dest.writeInt(collectState);
		dest.writeInt(singCount);
		dest.writeString(accomp);
		dest.writeLong(time);
	}
	
	/**
	 * Parcelable needs this so readers can rebuild single instances and typed arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<SongDbBean> CREATOR = new Parcelable.Creator<SongDbBean>() {
        @Override
        public SongDbBean createFromParcel(Parcel source) {
            return new SongDbBean(source);
        }

        @Override
        public SongDbBean[] newArray(int size) {
            return new SongDbBean[size];
        }
    };
	
	protected SongDbBean(Parcel in) {
		// Each read mirrors writeToParcel one for one; a mismatch would shift every later field.
		id = in.readInt();
		songId = in.readInt();
		name = in.readString();
		filepath = in.readString();
		p2purl = in.readString();
		singerName = in.readString();
		nameCap = in.readString();
		nameFull = in.readString();
		collectState = in.readInt();
		singCount = in.readInt();
		accomp = in.readString();
		time = in.readLong();
    }
}
