/*
 * Runs on its own thread to fetch an APK over HTTP into the app's private files directory and then
 * open it with the package installer. run passes the result of download to openFile; that result
 * is the file name, or null on failure or cancellation. downLength and fileLength are updated
 * while reading and exposed through getters, and setFinish(true) stops the copy loop early. After
 * launching the installer, the static fields deletePath and isRemmand are set for code outside
 * this class.
 */
package com.teltafen.bmh.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载apk的线程
 *
 */
public class DownloadThread extends Thread {
	private static final String TAG = "DownloadThread";
	private final  String DOWNLOAD_ACTION="com.teltafen.bmh.DOWNLOAD_SUCCESS";
	private String appUrl;
	private Context context;
	private File saveFile;
	public static boolean  isRemmand=false;
	public  static String deletePath="";
	/**
	 * 已下载资源的大小
	 */
	private int downLength;
	/**
	 * 资源的大小
	 */
	private int fileLength = 1;
	/**
	 * 标识是否下载完成
	 */
	private boolean finish = false;

	public DownloadThread(Context context, String appUrl) {
		this.appUrl = appUrl;
		this.context = context;
	}

	@Override
	public void run() {
			/* 当完成下载，安装文件 */
			openFile(download());
	}
	
	private static void print(String msg) {
		Log.i(TAG, msg);
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	/**
	 * 已经下载的内容大小
	 */
	public long getDownLength() {
		return downLength;
	}

	/**
	 * 该下载资源的大小
	 */
	public long getFileLength() {
		return fileLength;
	}

	
	private String download() {
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		URL url;
		/* 获下载文件的名字 */
		String fileName = appUrl.substring(appUrl.lastIndexOf("/") + 1);
		try {
			// The local file name is the URL text after the last slash, e.g. a URL ending in
			// /files/app.apk gives app.apk.
			fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			/* 获下载文件的URL地址 */
			url = new URL(appUrl);
			/* 打开网络连接 */
			conn = (HttpURLConnection) url.openConnection();
			/* 以只读的方式打开流 */
			is = conn.getInputStream();
			byte[] buf = new byte[256];
			conn.connect();
			// getContentLength returns -1 when the server sends no length, replacing the initial
			// value 1.
			fileLength = conn.getContentLength();
			
			double count = 0;
			if (conn.getResponseCode() >= 400) {
				Log.i("t=", "连接超时");
			} else {
				Log.i("t=", "正在下载,长度为＝" + fileLength);
				// Broadcasts DOWNLOAD_ACTION with downFlag=true once a non-error response arrives,
				// before any bytes are copied.
				Intent intent=new Intent(DOWNLOAD_ACTION);
				intent.putExtra("downFlag", true);
				context.sendBroadcast(intent);
				/* 循环方式读取流,读到末尾代表下载完成 */
				while (count <= 100) {
					// count is never changed, so the loop runs until a read returns no data or
					// finish is already true.
					if (is != null && !finish) {
						int numRead = is.read(buf);
						if (numRead > 0) { // 如果有数据则写到流
							fos.write(buf, 0, numRead); 
							downLength += numRead;
						} else { // 已经读到末尾了
							break;
						}
					} else {
						finish = true;
						break;
					}
				}
			}
			conn.disconnect();
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return null;
		}
		// finish already true here means the copy was stopped, so null is returned and nothing
		// gets opened; otherwise it is marked complete.
		if (finish) {
			fileName = null;
		} else {
			finish = true;
		}
		return fileName;

	}

	/**
	 * Does nothing for null; otherwise starts the installer view on the saved file, then records
	 * its full path in deletePath and sets isRemmand.
	 */
	private void openFile(String file) {
		if(file!=null){
			Log.i("正在安装=", file);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.fromFile(new File(context.getFilesDir() + "/" + file)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			deletePath=context.getFilesDir() + "/" + file;
			isRemmand=true;
		}
	}
}
