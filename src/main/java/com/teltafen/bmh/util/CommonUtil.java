/*
 * Static helpers for the launcher UI. Wallpaper thumbnails are decoded from drawable resources at
 * reduced size, and the clock text comes from the system time. The wallpaper choice is read from
 * the "Setting" preferences, and screen-protect state is changed through static fields of
 * ScreenProtectService. decodeSampledBitmapFromResource decodes twice: once for bounds only, then
 * with the sample size from calculateInSampleSize.
 */
package com.teltafen.bmh.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.ClockTime;
import com.teltafen.bmh.entity.MyPreferences;
import com.teltafen.bmh.entity.WallPaper;

import java.util.ArrayList;
import java.util.List;

public class CommonUtil {
	// 从API获取IP
	private final static String IP_URL = "http://tv.corp.vendor.example/api/app/?action=get_client_ip";

	// drawable 壁纸数组
	public static int[] imageArray = new int[] { R.drawable.wallpaper01,
			R.drawable.wallpaper02, R.drawable.wallpaper03,
			R.drawable.wallpaper04, R.drawable.wallpaper05,
			R.drawable.wallpaper06, };

	/**
	 * 装载壁纸列表
	 * 
	 * @return
	 */

	public static List<WallPaper> loadWallpaperList(Context context) {
		// List index i matches imageArray[i]; each thumbnail aims at about 300x180 and starts
		// unmarked, and all six bitmaps stay in memory together.
		List<WallPaper> wpList = new ArrayList<WallPaper>();
		for (int i = 0; i < imageArray.length; i++) {
			WallPaper wp = new WallPaper();
			wp.setMark(false);
			Bitmap bm = decodeSampledBitmapFromResource(context.getResources(),
					imageArray[i], 300, 180);
			wp.setBm(bm);
			wpList.add(wp);
		}

		return wpList;
	}

	/**
	 * 读取壁纸选择设置
	 * 
	 * @param context
	 * @return
	 */
	public static MyPreferences readWallPaperPrefences(Context context) {
		SharedPreferences settingPreference = context.getSharedPreferences(
				"Setting", Context.MODE_PRIVATE);
		// A missing value defaults to 5 and a stored 0 becomes 1, so the result is never 0.
		int wallpaper_mark = settingPreference.getInt("wallpaper_mark", 5);
		if (wallpaper_mark == 0) {
			wallpaper_mark = 1;
		}
		MyPreferences mp = new MyPreferences();
		mp.setWallpaper(wallpaper_mark);
		return mp;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res,
			int resId, int reqWidth, int reqHeight) {

		// 首先进行解码，只为读取尺寸,并不分配空间
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 开启一个标签以便设置只更改SIZE
		// With inJustDecodeBounds set, no bitmap is returned, but outWidth and outHeight are
		// filled for calculateInSampleSize.
		BitmapFactory.decodeResource(res, resId, options);

		// 计算IMAGE的大小
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// 使用信息解码，产生最终位图
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 原始图片的大小
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The ratio uses the shorter side, rounded. For example, 1920x1080 requested at 300x180
		// gives round(1080/180)=6. A result below 1, such as round(80/180)=0, is treated by
		// BitmapFactory as 1.
		if (height > reqHeight || width > reqWidth) {
			// 计算宽和高实际的比率
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * 获取网络连接状态,Wifi强度
	 * 
	 * @param context
	 * @return
	 */
	public static int getNetState(Context context) {
		int netFlag = 0;
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wfInfo = wm.getConnectionInfo();
		if (wfInfo != null) {
			// The RSSI is mapped onto five levels, 0 to 4, and only logged.
			int wifiLevel = WifiManager.calculateSignalLevel(wfInfo.getRssi(), 5);
			Log.i("信号强度=", wifiLevel + "");
		} else {
			Toast.makeText(context, "无网络连接！！！！", Toast.LENGTH_LONG).show();
		}

		return netFlag;
	}

	/**
	 * 获取当前系统时间
	 * 
	 * @return
	 */
	public static ClockTime getFormatSysTime() {
		Time t = new Time();
		t.setToNow();
		int hour = t.hour;
		int minute = t.minute;

		// Time.weekDay gives 0 for Sunday, so day runs from 1 (Sunday) to 7 (Saturday), matching
		// the switch cases.
		int day = t.weekDay + 1;
		String clockTime = "";
		// Hours and minutes are zero-padded, e.g. 9:05 becomes "09:05"; the weekday text below
		// starts with a space.
		if (hour < 10) {
			clockTime = clockTime + "0" + hour;
		} else {
			clockTime = clockTime + hour;
		}
		if (minute < 10) {
			clockTime = clockTime + ":0" + minute;
		} else {
			clockTime = clockTime + ":" + minute;
		}

		String clockDate = "";
		switch (day) {
		case 1:
			clockDate = clockDate + " 星期天";
			break;
		case 2:
			clockDate = clockDate + " 星期一";
			break;
		case 3:
			clockDate = clockDate + " 星期二";
			break;
		case 4:
			clockDate = clockDate + " 星期三";
			break;
		case 5:
			clockDate = clockDate + " 星期四";
			break;
		case 6:
			clockDate = clockDate + " 星期五";
			break;
		case 7:
			clockDate = clockDate + " 星期六";
			break;
		}

		ClockTime ct = new ClockTime();
		ct.setTimeFormat(clockTime);
		ct.setDateFormat(clockDate);

		return ct;
	}

	/**
	 * 取消屏保
	 */
	public static void cancelScreenProtect(Context context) {
		// The broadcast goes out first, then the shared screenTime counter is reset to 0.
		Intent intent = new Intent("com.teltafen.bmh.SCREEN_PAUSE");
		context.sendBroadcast(intent);
		ScreenProtectService.screenTime = 0;
	}

	public static void pauseScreenProtect() {
		ScreenProtectService.screenOpen = false;
	}

	public static void continueScreenProtect() {
		// Unlike pause, continue also resets screenTime so counting restarts from zero.
		ScreenProtectService.screenOpen = true;
		ScreenProtectService.screenTime = 0;
	}

	/**
	 * 根据手机的分辨率从 dp(px密度) 的单位 转成为 px(像素)
	 */
	public static int Dp2Px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest for non-negative values, e.g. 7dp at
		// density 1.5 is 10.5, giving 11.
		return (int) (dpValue * scale + 0.5);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp(px密度)
	 */
	public static int Px2Dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 11px at density 1.5 is 7.33, giving 7.
		return (int) (pxValue / scale + 0.5);
	}

}
