/*
 * Counts seconds on a Timer and broadcasts com.teltafen.bmh.USER_SCREEN_START when the count hits
 * the limit while screenOpen is true. Both fields are public static, so they can be read or reset
 * from outside. Each start reloads screenOpen from "Setting" and zeroes the count, and destruction
 * clears screenOpen and cancels the timer.
 */
package com.teltafen.bmh.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenProtectService extends Service {
	/** 屏保启动时间-15分钟 */
	private static final int SCREEN_TIME_LIMIT = 60 * 15;
	/** 屏幕使用时间 */
	public static int screenTime = 0;
	public static boolean screenOpen = true;

	private Timer mTimer = new Timer();
	private TimerTask mTask = null;

	@Override
	public IBinder onBind(Intent intent) {
		return new CommonBinder();
	}

	public class CommonBinder extends Binder {
		public ScreenProtectService getService() {
			return ScreenProtectService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mTask = new TimerTask() {
			@Override
			public void run() {
				screenTime++;
				// Because this tests equality, the broadcast fires once per count-up, and if
				// screenOpen is false at tick 900 it is missed until screenTime is reset.
				if (screenTime == SCREEN_TIME_LIMIT && screenOpen) {
					Log.i("", "服务发送屏保启动通知");
					Intent intent = new Intent("com.teltafen.bmh.USER_SCREEN_START");
					sendBroadcast(intent);
				}
			}
		};
		// No delay, so the first tick runs at once, then one tick every 1000 ms.
		mTimer.schedule(mTask, 0, 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("---", "屏保服务已启动");
		// 是否启动待机界面
		readScreenSettting();
		screenTime = 0;
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("---", "屏保服务已停止");
		screenOpen = false;
		try {
			mTask.cancel();
			mTimer.cancel();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	private boolean readScreenSettting() {
		SharedPreferences sp = getSharedPreferences("Setting", Context.MODE_PRIVATE);
		screenOpen = sp.getBoolean("screenOpen", true);
		return screenOpen;
	}
}
