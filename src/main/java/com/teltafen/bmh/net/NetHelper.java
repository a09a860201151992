/*
 * Static helpers for version and server data. checkForUpdate and getRemmandAppList issue blocking
 * HTTP GETs with the Apache client and map JSON fields onto VersionInfo or AppInfo objects, while
 * getVersionInfo reads the installed package's version from PackageManager. The two network
 * methods differ in error handling: checkForUpdate returns null on transport failure or a non-200
 * status but lets JSON errors propagate, whereas getRemmandAppList catches them and returns
 * whatever it parsed. checkForNewVersion, downloadImages and downloadApp return constant values
 * without any I/O.
 */
package com.teltafen.bmh.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.entity.VersionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 联网获取更新信息的帮助类
 * 
 * 
 */
public class NetHelper {

	/**
	 * 服务器链接的路径
	 */
	private static final String SERVER_URL = "http://tv.vendor.example/api/app/?action=get_product_by_package&package=com.teltafen.bmh&";

	/**
	 * 获取推荐应用的路径
	 */
	private static final String REMMAND_URL = "http://tv.vendor.example/api/app/?action=get_app_list_by_subject_name_id&name_id=bmh_ad";

	/**
	 * 获取新版本号
	 * 
	 * @return 新版本号
	 * @throws Exception
	 *             抛出异常，由调用者处理
	 */
	public static String  checkForNewVersion() throws Exception {
		// Returns a fixed version string; no request is made.
		return "1.0.0.1";
	}
	
	
	public static VersionInfo getVersionInfo(Context context) throws Exception {
		PackageManager pm = context.getPackageManager();
		// Flag 0 requests only base package data; getPackageInfo throws NameNotFoundException if
		// the package is not installed, which passes through to the caller.
		PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
		VersionInfo vi = new VersionInfo();
		vi.setVersionName(info.versionName);
		vi.setVersionCode(info.versionCode);
		return vi;
	}


	/**
	 * 下载图片
	 */
	public static boolean downloadImages() {
		return true;
	}

	/**
	 * 下载应用程序
	 */
	public static boolean downloadApp() {
		return true;
	}

	/**
	 * 联网检查更新信息
	 * 
	 * @return 更新信息对象
	 * @throws Exception
	 *             抛出异常,由调用者代码进行异常处理.
	 */
	public static VersionInfo checkForUpdate() throws Exception {
		Log.i("t=", "正在联网获取更新信息");
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(SERVER_URL);
		HttpResponse response = null;
		try {
			// Transport errors are only logged, leaving response null so the method falls through
			// to return null.
			response = client.execute(get);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			try {
				String str = EntityUtils.toString(response.getEntity());
				JSONTokener jsonParser = new JSONTokener(str);
				// nextValue returns an Object; a top-level JSON array or literal would fail this
				// cast with a ClassCastException, which is not caught.
				JSONObject obj = (JSONObject) jsonParser.nextValue();

				// Each getString or getInt throws JSONException when the key is missing, and that
				// exception propagates through the throws clause rather than yielding null.
				String packageName = obj.getString("package");
				int versionCode = obj.getInt("version_code");
				String versionName = obj.getString("version_name");
				String apkUrl = obj.getString("apk_url");
				String iconUrl = obj.getString("icon_url");
				String welcomeUrl = obj.getString("launcher_url");

				VersionInfo versionInfo = new VersionInfo();
				versionInfo.setVersionName(versionName);
				versionInfo.setVersionCode(versionCode);
				versionInfo.setIconUrl(iconUrl);
				versionInfo.setApkUrl(apkUrl);
				versionInfo.setPackageName(packageName);
				versionInfo.setWelcomeUrl(welcomeUrl);
				Log.i("versionInfo=", versionInfo.toString());

				return versionInfo;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return null; // 获取更新信息失败,返回空值.

	}

	/**
	 * 获取推荐应用列表
	 * 
	 * @return 推荐应用列表,出错时返回已获取的部分
	 */
	public static List<AppInfo> getRemmandAppList() {
		// Never returns null: a non-200 status gives an empty list, and an exception mid-loop
		// leaves the entries added before it.
		List<AppInfo> appList = new ArrayList<AppInfo>();
		try {
			Log.i("json=", "正在联网获取推荐应用");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(REMMAND_URL);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(result);
				JSONArray jsonArray = jsonObject.getJSONArray("data_list");
				// Each element must carry title, package, icon_url and download_url; a missing key
				// stops the loop at that index.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					AppInfo appInfo = new AppInfo();
					appInfo.setAppName(obj.getString("title"));
					appInfo.setPackageName(obj.getString("package"));
					appInfo.setAppIconUrl(obj.getString("icon_url"));
					appInfo.setAppUrl(obj.getString("download_url"));
					appList.add(appInfo);
					Log.i("appInfo=", appInfo.toString());
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return appList;
	}
}
