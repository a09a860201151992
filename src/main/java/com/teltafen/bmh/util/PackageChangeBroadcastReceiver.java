/*
 * Deletes the downloaded installer and updates the saved "AppListPerference" app list whenever a
 * package is installed or removed. On install, each app from DataUtil.getAppList whose package
 * name is not already saved is appended, or put at the front when DownloadThread.isRemmand is set.
 * On removal, the saved list is simply replaced by the current list.
 */
package com.teltafen.bmh.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.net.DownloadThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageChangeBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// If reading the saved list throws, this empty list is kept, so every installed app counts
		// as new and gets added.
		ArrayList<AppInfo> appListPerference = new ArrayList<AppInfo>();
		try {
			appListPerference = DataUtil.readAppList(context, "AppListPerference");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		List<AppInfo> appList = DataUtil.getAppList(context);

		// 安装成功广播--------
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
			delFile(DownloadThread.deletePath);
			Log.i("t=", "收到安装完成广播02");
			for (AppInfo appA : appList) {
				String packageNameA = appA.getPackageName();
				boolean flagForNew = true;
				// Apps are matched by package name only, and saved entries keep their existing
				// order.
				for (AppInfo appB : appListPerference) {
					String packageNameB = appB.getPackageName();
					if (packageNameA.equals(packageNameB)) {
						flagForNew = false;
						break;
					}
				}
				// 新增项
				if (flagForNew) {
					Log.i("t=", "--------已添加----" + appA.getAppName());
					appA.setAppType(0);
					// The flag is cleared after the first front insert, so only one new app per
					// flag goes to index 0.
					if (DownloadThread.isRemmand) {
						appListPerference.add(0, appA);
						DownloadThread.isRemmand = false;
					} else {
						appListPerference.add(appA);
					}
				}
			}
			DataUtil.saveAppList(context, appListPerference, "AppListPerference");
		}
		
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
			Log.i("t=", "收到卸载完成广播02");
			// Replacing the whole list drops entries for removed packages and takes on the order
			// getAppList returns.
			List<AppInfo> saveAppList = DataUtil.getAppList(context);
			DataUtil.saveAppList(context, saveAppList, "AppListPerference");
		}
	}

	private void delFile(final String deletePath) {
		try {
			File file = new File(deletePath);
			file.delete();
			Log.i("t=", "已删除安装包=" + deletePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
