/*
 * Read-only version-check entry. DownloadManager copies versioncode and md5 into its task, and url
 * goes through AppConfig.local.
 */
package com.lanvelor.model;

/**
 * One entry of the version-check answer: the newest build of package pkgname, its version code,
 * where to download its APK (url) and the APK's MD5. An empty AppInfo posted on the EventBus
 * asks LiveService for a new version check.
 */
public class AppInfo {

	private String pkgname;

	private int versioncode;

	private String url;

	private String md5;

	public String getPkgname() {
		return pkgname;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public String getUrl() {
		return url;
	}

	public String getMd5() {
		return md5;
	}
}
