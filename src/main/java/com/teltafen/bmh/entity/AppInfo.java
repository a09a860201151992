/*
 * Plain data holder for one tile of the home app grid, filled through setters and read back by the
 * home overlay when it launches, downloads or lists an app.
 */
package com.teltafen.bmh.entity;

/** 应用信息 */
public class AppInfo {
	private String appName;
	/**
	 * The package name is what the home overlay uses to build the launch intent or the uninstall
	 * request for an installed entry.
	 */
	private String packageName;
	/** 0 已安装, 1 推荐应用 */
	private int appType;
	/** 下载地址 */
	private String appUrl;
	/** 图标地址 */
	private String appIconUrl;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}
}
