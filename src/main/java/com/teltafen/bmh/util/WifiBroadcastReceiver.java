/*
 * Refreshes the network icon through WifiHelper.showNetState on each broadcast, then starts
 * HomeService when "homeFlag" is on and HomeService.isRunning is false. iv_net stays null until
 * setIv_net is called.
 */
package com.teltafen.bmh.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import com.teltafen.bmh.ui.HomeService;

public class WifiBroadcastReceiver extends BroadcastReceiver {
	private ImageView iv_net;

	public void setIv_net(ImageView iv_net) {
		this.iv_net = iv_net;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Both steps share one try block, so an exception while updating the icon also skips
		// starting the service.
		try {
			// 设置网络图表
			WifiHelper.showNetState(context, iv_net);
			
			startHomeService(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startHomeService(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
		if (sp.getBoolean("homeFlag", true) && !HomeService.isRunning) {
			Log.i("t=", "HOME服务启动");
			Intent intentHome = new Intent(context, HomeService.class);
			context.startService(intentHome);
		}else {
			Log.i("t=", "HOME服务正在运行");
		}
	}
}
