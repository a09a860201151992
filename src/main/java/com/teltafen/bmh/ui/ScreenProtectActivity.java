/*
 * A screen saver that cycles four full-screen images every seven seconds, with in and out
 * animations. A Timer thread advances the shared index start and posts to mHandler, which shows
 * the image on the UI thread. Each resume hides the home window, broadcasts ACTION_DIALOG_CLOSE so
 * open dialogs close, and restarts the timer. A "com.teltafen.bmh.SCREEN_PAUSE" broadcast stops
 * the timer and finishes the activity, and every pause zeroes ScreenProtectService.screenTime.
 */
package com.teltafen.bmh.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.teltafen.bmh.R;
import com.teltafen.bmh.util.CommonUtil;
import com.teltafen.bmh.util.ScreenProtectService;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 屏保
 */
public class ScreenProtectActivity extends Activity {
	private ImageSwitcher is_image_change;
	private int[] imageArray = { R.drawable.screen01, R.drawable.screen02,
			R.drawable.screen03, R.drawable.screen04 };
	private int start = 0;
	/**
	 * Static, so the timer left by an earlier instance is cancelled by the next onResume before a
	 * new one starts.
	 */
	private static Timer mTimer = null;
	private static final int SCREEN_CHANGE = 0;
	private PowerManager.WakeLock mWakeLock;
	/* 7秒切换一次 */
	private static final int SCREEN_PERIOD = 7000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_main);

		is_image_change = (ImageSwitcher) findViewById(R.id.is_image_change);
		// The factory supplies the image views that the switcher alternates between.
		is_image_change.setFactory(new ImageFactory());
		is_image_change.setInAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.screen_protect_in));
		is_image_change.setOutAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.screen_protect_out));
		// The first image is shown at once; the first tick, seven seconds later, moves to index 1.
		is_image_change.setImageResource(imageArray[0]);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm
				.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "SimpleTimer");

		/* 注册接收屏保暂停通知 */
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltafen.bmh.SCREEN_PAUSE");
		registerReceiver(broadcastReceiver, filter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		HomeWindowManger.hideHome();
		// 屏保显示时先关闭Dialog窗口
		Intent intentCloseDialog = new Intent(HomeService.ACTION_DIALOG_CLOSE);
		sendBroadcast(intentCloseDialog);
		MobclickAgent.onResume(this);
		// Cancelling first stops repeated resumes from running two timers that would each advance
		// start.
		if (mTimer != null) {
			mTimer.cancel();
		}
		timerTask();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Runs on every pause, including the one that follows finish from the close broadcast.
		ScreenProtectService.screenTime = 0;
	}

	protected void onDestroy() {
		// Paired with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按键退出时重置时间
		CommonUtil.cancelScreenProtect(this);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 定时器，每7秒切换一次
	 */
	public void timerTask() {
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				// 0..3循环，第一次切换也在7秒后
				if (start < imageArray.length - 1) {
					start++;
				} else {
					start = 0;
				}
				Log.i("", "屏保正在切换！！！");
				Message msg = new Message();
				msg.what = SCREEN_CHANGE;
				// The handler reads the field start directly; msg.obj only mirrors it.
				msg.obj = start;
				mHandler.sendMessage(msg);
			}
		}, SCREEN_PERIOD, SCREEN_PERIOD);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCREEN_CHANGE:
				is_image_change.setImageResource(imageArray[start]);
				break;

			default:
				break;
			}
		}
	};

	/* 屏保关闭通知接收器 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "屏保关闭通知收到");
			// mTimer is the timer that timerTask made in onResume; cancelling it stops further
			// switches before the activity finishes.
			mTimer.cancel();
			finish();
		}
	};

	private class ImageFactory implements ViewSwitcher.ViewFactory {

		public View makeView() {
			ImageView image = new ImageView(getApplicationContext());
			image.setBackgroundColor(Color.TRANSPARENT);
			// The switcher is a FrameLayout, so children take FrameLayout parameters; MATCH_PARENT
			// makes each image fill the screen.
			image.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return image;
		}
	}
}
