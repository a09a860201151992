/*
 * Mutable download record; the constructor sets thread id and path, leaving _id and downloadlength
 * at zero.
 */
package com.teltafen.bmh.entity;

/**
 * 下载信息
 *
 */
public class DownloadInfo {
	public int _id;
	public int threadid;
	public int downloadlength;
	public String path;
	public DownloadInfo(int threadid, String path) {
		this.threadid = threadid;
		this.path = path;
	}
}
