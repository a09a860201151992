package com.umeng.analytics;

import android.content.Context;

/**
 * 友盟统计 SDK 的替身: the Umeng analytics SDK is not rebuilt here; these calls do nothing.
 */
public class MobclickAgent {

	/**
	 * Empty here; the Umeng SDK records a session start.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
