/*
 * Mutable holder of one string field. Readers must parse the rate themselves, for example "512"
 * for 512 kbit/s.
 */
package com.lanvelor.model;

/**
 * Channel state reported by the p2p engine; download_flowkbps is the download rate in kbit/s,
 * as a decimal string.
 */
public class ForceTVChannelInfo {

	private String download_flowkbps;

	public String getDownload_flowkbps() {
		return download_flowkbps;
	}

	public void setDownload_flowkbps(String download_flowkbps) {
		this.download_flowkbps = download_flowkbps;
	}
}
