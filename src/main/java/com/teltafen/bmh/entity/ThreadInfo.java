/*
 * Pairs a download URL with the DownloadThread started for it; the download service adds one such
 * pair for each download it starts.
 */
package com.teltafen.bmh.entity;

import com.teltafen.bmh.net.DownloadThread;

/** 下载线程信息 */
public class ThreadInfo {
	/** 下载地址 */
	private String url;
	private DownloadThread childThread;

	public ThreadInfo(String url, DownloadThread childThread) {
		this.url = url;
		this.childThread = childThread;
	}

	public String getUrl() {
		return url;
	}

	public DownloadThread getChildThread() {
		return childThread;
	}
}
