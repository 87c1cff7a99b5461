/*
 * Mutable bean. DownloadManager changes its own instance under its lock and posts field-by-field
 * copies, so an instance a subscriber receives is not changed by the download thread afterwards.
 */
package com.lanvelor.model;

/**
 * State of the update download, posted on the EventBus. downloadStatus: 0 failed, 1 finished,
 * 2 in progress, 3 started; progress runs from 0 to 1; filePath is the APK being written; md5 the
 * one the version check gave for it.
 */
public class DownloadInfo {

	/**
	 * A failed task (status 0) keeps the progress it had reached.
	 */
	private int downloadStatus;

	private float progress;

	private String pkgName;

	/**
	 * The final APK path. The bytes go to this path plus ".part" until the download is complete.
	 */
	private String filePath;

	private int versioncode;

	private String md5;

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
