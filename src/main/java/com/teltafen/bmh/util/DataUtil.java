/*
 * Builds and persists the launcher's app lists. getAppList scans installed packages. saveAppList
 * and saveDeleteList Java-serialize an ArrayList<String>, Base64-encode it and store it in the
 * "UserData" preferences under a caller-chosen key; readAppList and readDeleteList reverse that.
 * The key "AppListRemmand" switches both saving and reading to a tagged record format for
 * recommended apps. insertRemmandAppList, filterDeletedAppList and filterInstalledAppList combine
 * these stored lists with the live package list, changing the list they are given and returning
 * it.
 */
package com.teltafen.bmh.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.teltafen.bmh.entity.AppInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class DataUtil {
	/**
	 * Matching is by substring: a label is accepted when it appears anywhere in this string, so
	 * the separators between names play no part.
	 */
	private static final String systemAppStr = "公版桌面,淘宝彩票，视频购物，帐号，天猫超市，聚划算，水电煤，多屏互动，会员认证，应用游戏中心，话费冲值，家庭监控，成长乐园，高清播放器，云相册";
	private static final String filterHomeStr = "小米盒子,小米";

	/**
	 * Has a side effect: a system app whose label is found in filterHomeStr sets "homeFlag" to
	 * false in the "Setting" preferences, which BootReceiver reads before starting the home
	 * service.
	 */
	public static List<AppInfo> getAppList(Context context) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		List<PackageInfo> packageList = context.getPackageManager()
				.getInstalledPackages(0);
		// 过滤系统应用
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo packageInfo = packageList.get(i);
			// Non-system apps are always listed, except this app itself.
			if ((0 == (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM))
					&& (!context.getPackageName().equals(packageInfo.packageName))) {
				AppInfo appInfo = new AppInfo();
				String appName = packageInfo.applicationInfo.loadLabel(
						context.getPackageManager()).toString();
				appInfo.setAppName(appName);
				appInfo.setPackageName(packageInfo.packageName);
				appInfo.setAppType(0);
				appList.add(appInfo);
			}

			// System apps are kept only if their label is in systemAppStr. Each is inserted at
			// index 0, so they come before every non-system app and appear in reverse scan order
			// among themselves.
			if (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
				AppInfo appInfo = new AppInfo();
				String appName = packageInfo.applicationInfo.loadLabel(
						context.getPackageManager()).toString();
				if (systemAppStr.contains(appName)) {
					appInfo.setAppName(appName);
					appInfo.setPackageName(packageInfo.packageName);
					appInfo.setAppType(0);
					appList.add(0, appInfo);
				}
				else if (filterHomeStr.contains(appName)) {
					Log.i("t=","HOME被禁用");
					SharedPreferences setting = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					editor.putBoolean("homeFlag", false);
					editor.commit(); 
				}
			}
		}

		return appList;
	}

	public static void xmlSaveAppList(Context context, List<AppInfo> appList) {

	}

	/**
	 * 保存已安装的应用名字列表或推荐应用列表
	 * 
	 * @param context
	 * @param appList
	 */
	public static void saveAppList(Context context, List<AppInfo> appList,
			String fileName) {
		ArrayList<String> packageNameList = new ArrayList<String>();
		for (AppInfo appInfo : appList) {
			// Any key other than "AppListRemmand" stores package names only. The recommended list
			// stores one record per app, e.g.
			// name<download>url</download><icon>iconUrl</icon><packagename>pkg</packagename>,
			// which readAppList splits by these tags.
			if (!"AppListRemmand".equals(fileName)) {
				packageNameList.add(appInfo.getPackageName());
			} else {
				packageNameList.add(appInfo.getAppName() + "<download>"
						+ appInfo.getAppUrl() + "</download>" + "<icon>"
						+ appInfo.getAppIconUrl() + "</icon>"
						+ "<packagename>" + appInfo.getPackageName()
						+ "</packagename>");
			}
		}
		SharedPreferences preferences = context.getSharedPreferences(
				"UserData", Context.MODE_PRIVATE);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// SharedPreferences holds only simple values, so the list is serialized and
			// Base64-encoded into one string; an exception before commit leaves the stored value
			// unchanged and is only printed.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(packageNameList);
			String appList_Base64 = new String(Base64.encodeBase64(baos
					.toByteArray()));
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(fileName, appList_Base64);
			editor.commit();
			Log.i("t=", fileName+"列表存储成功");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存要删除的应用包名
	 * 
	 * @param context
	 * @param packageName
	 * @param fileName
	 */
	public static void saveDeleteList(Context context, String packageName,
			String fileName) {
		try {
			// This is a read-modify-write: the stored list is read, the package is appended with
			// no duplicate check, and the whole list is written back under the same key. If
			// reading fails, readDeleteList returns an empty list and only the new name is stored.
			List<String> strList = DataUtil.readDeleteList(context, fileName);
			strList.add(packageName);
			SharedPreferences preferences = context.getSharedPreferences(
					"UserData", Context.MODE_PRIVATE);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(strList);
			String appList_Base64 = new String(Base64.encodeBase64(baos
					.toByteArray()));
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(fileName, appList_Base64);
			editor.commit();
			Log.i("t=", "已保存删除应用=" + fileName);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取APP列表(已安装或推荐或默认)
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<AppInfo> readAppList(Context context, String fileName)
			throws Exception {
		ArrayList<String> packageNameList = new ArrayList<String>();
		ArrayList<AppInfo> appList;
		SharedPreferences preferences = context.getSharedPreferences(
				"UserData", Context.MODE_PRIVATE);
		// Every decode, deserialization or cast failure is caught below, so callers get an empty
		// list rather than an exception despite the throws clause.
		String productBase64 = preferences.getString(fileName, "");
		byte[] base64 = Base64.decodeBase64(productBase64.getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		try {
			ObjectInputStream bis = new ObjectInputStream(bais);
			packageNameList = (ArrayList<String>) bis
					.readObject();
			PackageManager packageManager = context.getPackageManager();
			appList = new ArrayList<AppInfo>();
			// Entries for the installed lists get no app type set here, while recommended entries
			// are typed 1.
			if (!"AppListRemmand".equals(fileName)) {// 读取已内置和已安装列表
				for (String packageName : packageNameList) {
					// A stored package that is no longer installed is left out; the rest stay.
					ApplicationInfo applicationInfo;
					try {
						applicationInfo = packageManager
								.getApplicationInfo(packageName,
										PackageManager.GET_META_DATA);
					} catch (PackageManager.NameNotFoundException e) {
						continue;
					}
					// The label is looked up again from the package manager, so the name reflects
					// the installed app rather than anything saved.
					String appName = packageManager.getApplicationLabel(
							applicationInfo).toString();
					AppInfo app = new AppInfo();
					app.setAppName(appName);
					app.setPackageName(packageName);
					appList.add(app);
				}
				Log.i("t=", "成功读取偏好列表");
			} else {// 读取推荐列表
				Log.i("AppListRemmand.size=", packageNameList.size() + "");
				for (String record : packageNameList) {
					AppInfo app = new AppInfo();
					// The added offsets are the lengths of the opening tags: "<download>" is 10
					// characters, "<icon>" 6 and "<packagename>" 13, so each substring starts
					// right after its tag. A record without "<download>" makes this first
					// substring throw, which is caught below and turns the whole result into an
					// empty list.
					String appName = record.substring(0,
							record.indexOf("<download>"));// 应用名
					String appUrl = record.substring(
							record.indexOf("<download>") + 10,
							record.indexOf("</download>"));// 下载地址
					String appIconUrl = record.substring(
							record.indexOf("<icon>") + 6,
							record.indexOf("</icon>"));// 图标url
					String packageName = record.substring(
							record.indexOf("<packagename>") + 13,
							record.indexOf("</packagename>"));// 包名
					app.setAppType(1);
					app.setPackageName(packageName);
					app.setAppUrl(appUrl);
					app.setAppName(appName);
					app.setAppIconUrl(appIconUrl);
					appList.add(app);
				}
				Log.i("t=", "成功读取推荐列表");
			}
			return appList;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ArrayList<AppInfo>();
	}

	/**
	 * 读取已删除应用包名列表
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<String> readDeleteList(Context context,
			String fileName) throws Exception {
		ArrayList<String> strList = new ArrayList<String>();
		SharedPreferences preferences = context.getSharedPreferences(
				"UserData", Context.MODE_PRIVATE);
		// As in readAppList, any failure falls through to an empty list; on success every entry is
		// logged.
		String productBase64 = preferences.getString(fileName, "");
		byte[] base64 = Base64.decodeBase64(productBase64.getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		try {
			ObjectInputStream bis = new ObjectInputStream(bais);
			strList = (ArrayList<String>) bis.readObject();
			Log.i("t=", "已读取已删除推荐列表=");
			Log.e("t=", "app=" + strList.size());
			for (String app : strList) {
				Log.e("t=", "app=" + app);
			}

			return strList;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();

	}

	/**
	 * 引入异步获取到的推荐应用,向已安装应用List插入推荐的应用
	 * 
	 * @param context
	 * @param appListForShow
	 */
	public static List<AppInfo> insertRemmandAppList(Context context,
			List<AppInfo> appListForShow) {
		ArrayList<AppInfo> appListRemmand = new ArrayList<AppInfo>();
		// 读取推荐列表
		try {
			// If reading fails, the recommended list stays empty and nothing is inserted.
			appListRemmand = DataUtil.readAppList(context, "AppListRemmand");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 判断安装列表与推荐列表是否有不相同的，若有插入到安装列表中
		for (AppInfo appA : appListRemmand) {
			// Recommended apps are matched to shown apps by display name, not package name. An
			// unmatched one is inserted at index 0, so new recommendations come first, in reverse
			// of stored order. The inner loop sees earlier insertions, so a name repeated in the
			// recommended list is added once.
			boolean flagForNew = true;
			String appNameA = appA.getAppName();
			for (AppInfo appB : appListForShow) {
				String appNameB = appB.getAppName();
				if (appNameA.equals(appNameB)) {
					flagForNew = false;
					break;
				}
			}
			if (flagForNew) {
				Log.i("t=", "推荐应用已添加" + appA.getAppName());
				// Changes the caller's list directly; the return value is that same list.
				appListForShow.add(0, appA);
			}
		}
		return appListForShow;
	}

	/**
	 * Drawable TO Bitmap
	 * 
	 * @param drawable
	 * @return
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The bitmap size comes from the drawable's intrinsic dimensions, so both must be positive
		// for createBitmap to succeed. Opaque drawables use RGB_565 at 2 bytes per pixel instead
		// of 4.
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap
				.createBitmap(
						w,
						h,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 读取已保存的图标
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static Drawable loadImageDrawable(String path) throws IOException {
		File file = new File(path);
		// Returns null when the file does not exist. The stream is read to the end in 1024-byte
		// chunks, then closed.
		if (file.exists()) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] bt = new byte[1024];
			int readLength;
			InputStream in = new FileInputStream(file);
			try {
				readLength = in.read(bt);
				while (readLength != -1) {

					outStream.write(bt, 0, readLength);

					readLength = in.read(bt);
				}
			} finally {
				in.close();
			}

			byte[] data = outStream.toByteArray();

			// The file is fully buffered before decoding; decodeByteArray returns null for data it
			// cannot decode.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			return new BitmapDrawable(bitmap);
		} else {

			return null;
		}
	}

	/**
	 * 获取App List之后,过滤已卸载且删除列表保存的推荐应用(从推荐列表中移除)
	 * 
	 * @param context
	 * @param appListRemmand
	 * @return
	 */
	public static List<AppInfo> filterDeletedAppList(Context context,
			List<AppInfo> appListRemmand) {
		List<String> remmandDeleteList = new ArrayList<String>();
		try {
			// Package names come from the "RemmandDeleteList" key written by saveDeleteList; on
			// failure the list stays empty and nothing is removed.
			remmandDeleteList = DataUtil.readDeleteList(context,
					"RemmandDeleteList");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("t=", "===" + remmandDeleteList.size());
		// For each deleted package, only the first recommended entry with that package name is
		// removed. The removal happens after the inner loop breaks, so the list is not changed
		// while it is being iterated.
		for (String delete : remmandDeleteList) {
			boolean flagForNew = false;
			AppInfo removeApp = new AppInfo();
			for (AppInfo appA : appListRemmand) {
				String packageName = appA.getPackageName();
				Log.e("t=", packageName + "===" + delete);
				if (packageName.equals(delete)) {
					flagForNew = true;// 不显示
					removeApp = appA;
					break;
				}
			}
			if (flagForNew) {
				Log.i("t=", "--------己删除故移除----" + delete);
				appListRemmand.remove(removeApp);
			}
		}
		return appListRemmand;
	}

	/**
	 * 过滤已安装推荐列表(从推荐列表中移除)
	 * 
	 * @param context
	 * @param appListRemmand
	 * @return
	 */
	public static List<AppInfo> filterInstalledAppList(Context context,
			List<AppInfo> appListRemmand) {
		// Calling getAppList carries its homeFlag side effect. Only non-system apps and the system
		// apps named in systemAppStr count as installed here.
		List<AppInfo> appListInstalled = DataUtil.getAppList(context);
		for (AppInfo appA : appListInstalled) {
			AppInfo removeApp = new AppInfo();
			boolean flagForNew = false;// 不显示
			String packageNameA = appA.getPackageName();
			for (AppInfo appB : appListRemmand) {
				String packageNameB = appB.getPackageName();
				if (packageNameA.equals(packageNameB)) {
					Log.i("t=", packageNameA + "===" + packageNameB);
					removeApp = appB;
					flagForNew = true;
					break;
				}
			}
			// Removal happens after leaving the inner loop, which avoids a
			// ConcurrentModificationException; at most one recommended entry is removed per
			// installed app.
			if (flagForNew) {
				appListRemmand.remove(removeApp);
				Log.i("t=", "--------己安装故移除----" + appA.getAppName());
			}
		}
		return appListRemmand;
	}

}
