package com.teltafen.bmh.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltafen.bmh.SplashActivity;
import com.teltafen.bmh.ui.HomeService;

/**
 * Starts HomeService when allowed and brings up SplashActivity for each action it is registered
 * for.
 */
public class WakeReceiver extends BroadcastReceiver {
	/** 已注册的接收器 */
	private static WakeReceiver registered = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		startHomeService(context);
		Log.i("t=", "收到启动广播" + intent.getAction());
		LauncherService.launcherFlag = false;
		Intent i = new Intent();
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setClass(context, SplashActivity.class);
		context.startActivity(i);
	}
	
	private void startHomeService(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
		// A missing "homeFlag" counts as enabled; isRunning avoids a second start request.
		if (sp.getBoolean("homeFlag", true) && !HomeService.isRunning) {
			Log.i("t=", "HOME服务启动");
			Intent intentHome = new Intent(context, HomeService.class);
			context.startService(intentHome);
		}
	}
	
	/**
	 * 注册接收器
	 * */
	public static void registerWakeReceiver(Context context) {
		WakeReceiver receiver = new WakeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("com.teltafen.bmh.Launcher");
		// Registered dynamically, so it only receives while the given context is alive; the one
		// registered before is taken off first, so each start keeps a single receiver.
		try {
			context.unregisterReceiver(registered);
		} catch (Exception e) {
			// none yet, or registered on a context that is gone
		}
		context.registerReceiver(receiver, filter);
		registered = receiver;
	}
}
