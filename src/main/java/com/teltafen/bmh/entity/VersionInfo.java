/*
 * Data holder for an update description: version name and code, icon and apk download addresses,
 * package name and a welcome image address, each set separately by whoever parses the update data.
 */
package com.teltafen.bmh.entity;

/** 版本信息 */
public class VersionInfo {
	private String versionName;
	/**
	 * The version code is a plain int with no range check; comparing it with the installed version
	 * is up to the caller.
	 */
	private int versionCode;
	private String iconUrl;
	private String apkUrl;
	private String packageName;
	/** 欢迎图片地址 */
	private String welcomeUrl;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getWelcomeUrl() {
		return welcomeUrl;
	}

	public void setWelcomeUrl(String welcomeUrl) {
		this.welcomeUrl = welcomeUrl;
	}
}
