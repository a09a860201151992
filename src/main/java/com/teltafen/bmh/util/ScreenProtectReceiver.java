/*
 * Opens ScreenProtectActivity for any broadcast it gets, whatever its action.
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
 */
package com.teltafen.bmh.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltafen.bmh.ui.ScreenProtectActivity;

public class ScreenProtectReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
			Log.i("", "屏保启动通知收到");
			Intent i = new Intent();
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setClass(context, ScreenProtectActivity.class);
			context.startActivity(i);
	}
}
