/*
 * A service that, on every start, checks the static launcherFlag and sends the
 * "com.teltafen.bmh.Launcher" broadcast when it is true; binding is not supported.
 */
package com.teltafen.bmh.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class LauncherService extends Service {
	/**
	 * Static, so other code can switch the broadcast on or off without a reference to the service.
	 */
	public static boolean launcherFlag = false;// 开机启动广播开关

	public static int laucherTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		backgroundTask();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void backgroundTask() {
		Log.i("t=", "自启动服务正在运行="+launcherFlag);
		if (launcherFlag) {
			Log.i("t=", "服务正在发送启动广播");
			Intent intent = new Intent("com.teltafen.bmh.Launcher");
			sendBroadcast(intent);
		}
	}

}
