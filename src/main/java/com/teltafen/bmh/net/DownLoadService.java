/*
 * Started service that begins one download thread per start request, taking the address from the
 * appUrl extra, and records each thread in a shared static list.
 */
package com.teltafen.bmh.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltafen.bmh.entity.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/** 下载apk的服务 */
public class DownLoadService extends Service {
	/** 已启动的下载线程 */
	public static List<ThreadInfo> threadList = new ArrayList<ThreadInfo>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String appUrl = intent.getStringExtra("appUrl");
		DownloadThread thread = new DownloadThread(this, appUrl);
		threadList.add(new ThreadInfo(appUrl, thread));
		thread.start();
		// Not sticky: if the process is killed, the system does not recreate the service until it
		// is explicitly started again.
		return START_NOT_STICKY;
	}
}
