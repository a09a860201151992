/*
 * Holds one wallpaper bitmap together with a flag marking whether it is currently selected.
 */
package com.teltafen.bmh.entity;

import android.graphics.Bitmap;

/** 壁纸 */
public class WallPaper {
	/** 是否选中 */
	private boolean mark;
	private Bitmap bm;

	public void setMark(boolean mark) {
		this.mark = mark;
	}

	public Bitmap getBm() {
		return bm;
	}

	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
}
