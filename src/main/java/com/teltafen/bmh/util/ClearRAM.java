/*
 * Wraps ActivityManager and PackageManager to list launchable running apps other than this one,
 * report used memory as a percentage, and ask the system to kill background processes for chosen
 * packages.
 */
package com.teltafen.bmh.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.teltafen.bmh.entity.RunningAppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 内存清理 */
public class ClearRAM {
	private Context mContext;
	private ActivityManager mActivityManager;
	private PackageManager mPackageManager;

	public ClearRAM(Context context) {
		mContext = context;
		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mPackageManager = context.getPackageManager();
	}

	/** 查询可清理的正在运行的应用(可启动, 不含本应用) */
	public List<RunningAppInfo> queryAllRunningAppInfo() {
		List<RunningAppInfo> list = new ArrayList<RunningAppInfo>();
		List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
		if (processes == null) {
			return list;
		}
		Set<String> added = new HashSet<String>();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// When a process reports no package list, its process name is used as the package
			// name.
			String[] pkgList = process.pkgList != null ? process.pkgList : new String[] { process.processName };
			for (String pkg : pkgList) {
				// This skips this app, packages with no launch intent, and any package already
				// added through another process, since added.add returns false for a repeat.
				if (pkg.equals(mContext.getPackageName()) || mPackageManager.getLaunchIntentForPackage(pkg) == null
						|| !added.add(pkg)) {
					continue;
				}
				try {
					String label = mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(pkg, 0)).toString();
					list.add(new RunningAppInfo(label, pkg));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/** 已用内存百分比(至少为1) */
	public int showMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(mi);
		if (mi.totalMem <= 0) {
			return 1;
		}
		// For example, total 2000 MB with 500 MB available gives 1500*100/2000 = 75; the long
		// arithmetic cannot overflow here, and a result of 0 is raised to 1.
		return Math.max(1, (int) ((mi.totalMem - mi.availMem) * 100 / mi.totalMem));
	}

	/** 结束应用的后台进程 */
	public void killRunningTask(List<RunningAppInfo> list) {
		for (RunningAppInfo app : list) {
			mActivityManager.killBackgroundProcesses(app.getPackageName());
		}
	}
}
