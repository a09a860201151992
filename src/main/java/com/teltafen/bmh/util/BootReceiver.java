/*
 * Reacts to system broadcasts: after boot it opens the splash screen, and for any other action it
 * receives it starts the home service unless the "homeFlag" setting is off.
 */
package com.teltafen.bmh.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltafen.bmh.SplashActivity;
import com.teltafen.bmh.ui.HomeService;

/**
 * 开机启动广播接收
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent mIntent = new Intent(context, SplashActivity.class);
			// NEW_TASK is required because a receiver's context is not an activity and has no task
			// to start into.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
		else {
			startHomeService(context);
			Log.i("t=","WIFI改变2");
		}
	}

	

	private void startHomeService(Context context) {
		SharedPreferences settingPreference = context.getSharedPreferences(
				"Setting", Context.MODE_PRIVATE);
		// Defaults to true, so the service starts until DataUtil.getAppList writes false for a
		// filtered home app.
		boolean homeFlag = settingPreference.getBoolean("homeFlag", true);
		if (homeFlag) {
			Log.i("t=","HOME服务启动");
			Intent intentHome = new Intent(context, HomeService.class);
			context.startService(intentHome);
		}
	}
}
