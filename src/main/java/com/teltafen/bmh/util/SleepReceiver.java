/*
 * Sets LauncherService.launcherFlag to true on each broadcast, then starts HomeService unless
 * "homeFlag" in "Setting" is false. A missing key counts as true.
 */
package com.teltafen.bmh.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltafen.bmh.ui.HomeService;

/**
 * 屏幕关闭时启动HOME服务
 * */
public class SleepReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("---", "--收到屏幕关闭广播---------");
		LauncherService.launcherFlag = true;
		// 是否启动待机界面Home
		startHomeService(context);
	}
	
	private void startHomeService(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
		// There is no HomeService.isRunning check here, and startService on a running service
		// delivers another onStartCommand.
		if (sp.getBoolean("homeFlag", true)) {
			Log.i("t=", "HOME服务启动");
			Intent intentHome = new Intent(context, HomeService.class);
			context.startService(intentHome);
		}
	}
	
}
