/*
 * Mutable bean holding an update response: welcome image strings, recommended AppInfo entries and
 * a VersionInfo, all non-null at construction. Getters return the stored objects themselves, so
 * callers can fill the lists in place.
 */
package com.teltafen.bmh.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存更新服务器返回信息的对象类
 *
 */
public class UpdateInfo {

	/**
	 * 欢迎图片集合
	 */
	private List<String> welcomImages = new ArrayList<String>();
	
	/**
	 * 推荐应用集合
	 */
	private List<AppInfo> recommendApps = new ArrayList<AppInfo>();
	
	/**
	 * 携带的新版本信息
	 */
	private VersionInfo newVersionInfo = new VersionInfo();

	public List<String> getWelcomImages() {
		return welcomImages;
	}

	public void setWelcomImages(List<String> welcomImages) {
		this.welcomImages = welcomImages;
	}

	public List<AppInfo> getRecommendApps() {
		return recommendApps;
	}

	public void setRecommendApps(List<AppInfo> recommendApps) {
		this.recommendApps = recommendApps;
	}

	public VersionInfo getNewVersionInfo() {
		return newVersionInfo;
	}

	/**
	 * Replaces the default VersionInfo; a null argument is stored as is.
	 */
	public void setNewVersionInfo(VersionInfo newVersionInfo) {
		this.newVersionInfo = newVersionInfo;
	}

	
	
	
}
