/*
 * Mutable bean of user preferences: an int wallpaper choice, a list of AppInfo entries that starts
 * empty, and a screen-always-on flag that starts false.
 */
package com.teltafen.bmh.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户偏好设置信息
 *
 */
public class MyPreferences {
	
	/**
	 * 用户选择的背景图片,为整型
	 */
	private int wallpaper;
	
	/**
	 * 用户安装的应用程序列表对象集合
	 */
	private List<AppInfo> myAppList = new ArrayList<AppInfo>();
	
	/**
	 * 屏幕是否常开，默认是假，不常开
	 */
	private boolean screenOpen;

	public int getWallpaper() {
		return wallpaper;
	}

	public void setWallpaper(int wallpaper) {
		this.wallpaper = wallpaper;
	}

	public List<AppInfo> getMyAppList() {
		return myAppList;
	}
	
	/**
	 * Keeps the given list itself, not a copy; passing null replaces the initial empty list.
	 */
	public void setMyAppList(List<AppInfo> myAppList) {
		this.myAppList = myAppList;
	}

	public boolean isScreenOpen() {
		return screenOpen;
	}

	public void setScreenOpen(boolean screenOpen) {
		this.screenOpen = screenOpen;
	}
	
}
