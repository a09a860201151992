/*
 * Pair of display label and package name for one running app, set once in the constructor and
 * exposed only through getters.
 */
package com.teltafen.bmh.entity;

/** 正在运行的应用 */
public class RunningAppInfo {
	private String appName;
	private String packageName;

	public RunningAppInfo(String appName, String packageName) {
		this.appName = appName;
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}
}
