/*
 * Shows a system-alert dialog that offers either a recommended app or an update, parsed from the
 * static version_new string, and lets the user start or abort its download. Construction does
 * several things in turn: it inflates the layout, registers a receiver for the download broadcast
 * and one for the global close broadcast, picks a layout by whether version_new contains
 * "update=", and checks for a download already running. The upgrade button starts DownLoadService
 * with appUrl. Progress is read from the DownloadThread in DownLoadService.threadList whose URL
 * matches, polled each second by a Timer and posted through mHandler to the progress bar. dismiss
 * clears isShowing, unregisters both receivers and stops the timer.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.ThreadInfo;
import com.teltafen.bmh.net.AsyncImageLoader;
import com.teltafen.bmh.net.DownLoadService;
import com.teltafen.bmh.net.DownloadThread;
import com.teltafen.bmh.util.CommonUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateDialog extends Dialog {
	private Context					mContext					= null;
	private Resources				mRes						= null;
	/**
	 * Must be set before construction, since loadView parses it; the recommend branch overwrites
	 * it with the parsed app name.
	 */
	public static String			version_new;
	/**
	 * Set true in the constructor and false in dismiss so other code can tell whether this dialog
	 * is up.
	 */
	public static boolean			isShowing					= false;
	/**
	 * Download URL parsed from version_new; sent to DownLoadService and used to match entries in
	 * DownLoadService.threadList.
	 */
	private String					appUrl;
	private Button					bt_upgrade;
	private TextView				tv_version_new, tv_title;
	private ImageView				iv_app_icon;
	private ProgressBar				pb_download;

	private final String			DOWNLOAD_ACTION				= "com.teltafen.bmh.DOWNLOAD_SUCCESS";

	/**
	 * Worker whose URL equals appUrl; the timer task reads its progress from it, and an abort sets
	 * its finish flag.
	 */
	private DownloadThread			thread						= null;
	// 定时器，用于定时查询线程下载进度
	private Timer					mTimer						= null;
	// 线程状态，是否在下载中
	private boolean					isDownloadFlag				= false;
	protected static final int		ERROR						= 0x00;
	protected static final int		MAX							= 0x01;
	protected static final int		LENGTH						= 0x02;
	protected static final int		EXIST						= 0x03;

	/**
	 * 更新界面
	 */
	private Handler					mHandler					= new Handler() {
																	@Override
																	public void handleMessage(
																			Message msg) {
																		switch (msg.what) {
																		case LENGTH:
																			// 更新进度
																			int length = ((Integer) msg.obj)
																					.intValue();
																			pb_download.setProgress(length);
																			break;
																		}
																	}
																};

	/**
	 * Re-checks on each DOWNLOAD_ACTION broadcast, so a worker that appears after the dialog
	 * opened still gets a polling timer.
	 */
	protected BroadcastReceiver		downloadReceiver			= new BroadcastReceiver() {

																	@Override
																	public void onReceive(
																			Context context,
																			Intent intent) {
																		checkDownloadPercent();
																	}
																};

	/**
	 * Any HomeService.ACTION_DIALOG_CLOSE broadcast closes this dialog.
	 */
	protected BroadcastReceiver		dialogCloseBroadcastReceiver	= new BroadcastReceiver() {
																		@Override
																		public void onReceive(
																				Context context,
																				Intent intent) {
																			dismiss();
																		}
																	};

	public UpdateDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		mRes = context.getResources();
		setContentView(R.layout.update_main);
		// System alert window type lets the dialog appear without being attached to an activity
		// window.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		loadView();
		isShowing = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(HomeService.ACTION_DIALOG_CLOSE);
		mContext.registerReceiver(dialogCloseBroadcastReceiver, filter);
	}

	@Override
	public void show() {
		if (HomeActivity.isShowing) {
			HomeWindowManger.hideHome();
		}
		super.show();
	}

	@Override
	public void dismiss() {
		isShowing = false;
		// Both unregister calls are guarded because unregisterReceiver throws when the receiver is
		// no longer registered, e.g. when dismiss runs again after the back key and a close
		// broadcast.
		try {
			mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mContext.unregisterReceiver(downloadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// mTimer stays null when no unfinished download was found.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.dismiss();
	}

	/**
	 * Order matters: the views must be found before the layout methods write to them, and
	 * checkDownloadPercent needs the appUrl they parse.
	 */
	private void loadView() {
		// 注册下载成功广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(DOWNLOAD_ACTION);
		mContext.registerReceiver(downloadReceiver, filter);

		this.bt_upgrade = (Button) findViewById(R.id.bt_upgrade);
		this.tv_version_new = (TextView) findViewById(R.id.tv_version_new);
		this.tv_title = (TextView) findViewById(R.id.tv_title);
		this.iv_app_icon = (ImageView) findViewById(R.id.iv_app_icon);
		this.pb_download = (ProgressBar) findViewById(R.id.pb_download);
		// 推荐格式: "名称<download>下载地址</download><icon>图标地址</icon>"
		if (!version_new.contains("update=")) {
			loadRammandLayout();
		} else {
			// 更新格式: "update=appcode:版本号<>下载地址"
			loadUpdateLayout();
		}
		// Resumes the progress display if a worker for this URL is already running.
		checkDownloadPercent();
		bt_upgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 启动多线程下载！
				try {
					// The first click starts the download and turns the button into an abort
					// button; a second click stops the worker and closes the dialog.
					if (!isDownloadFlag) {
						multiDownload(appUrl, mContext.getCacheDir());
						bt_upgrade.setText(mRes.getString(R.string.button_download_exit));
						isDownloadFlag = true;
					} else {
						// 中断线程下载
						Log.i("appUrl=", "中止下载");
						// If several entries share the URL, the last one in the list wins.
						for (ThreadInfo t : DownLoadService.threadList) {
							if (t.getUrl().equals(appUrl))
								thread = t.getChildThread();
						}
						if (thread != null) {
							thread.setFinish(true);
						}
						dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Only appUrl is sent, as the "appUrl" extra; the service performs the download.
	 */
	private void multiDownload(String path, File savedir) {
		Intent intent = new Intent(mContext, DownLoadService.class);
        intent.putExtra("appUrl", appUrl);
        mContext.startService(intent);
	}

	/**
	 * 加载推荐布局
	 */
	private void loadRammandLayout() {
		// name [<download>download</download><icon>appicon</icon>]
		String appName = version_new.substring(0,
				version_new.indexOf("<download>"));
		// Example: "Tool<download>U</download><icon>I</icon>" gives appName "Tool", appUrl "U" and
		// appIconUrl "I"; a missing tag makes indexOf return -1 and substring throw.
		String startStr = "<download>";
		String endStr = "</download>";
		appUrl = version_new.substring(version_new.indexOf(startStr)
				+ startStr.length(), version_new.indexOf(endStr));

		String appIconStart = "<icon>";
		String appIconEnd = "</icon>";
		final String appIconUrl = version_new.substring(version_new
				.indexOf(appIconStart) + appIconStart.length(), version_new
				.indexOf(appIconEnd));
		version_new = appName;
		// The icon is cached to files in the cache directory; the launcher icon is used when
		// loading yields no bitmap.
		AsyncImageLoader imageLoader = new AsyncImageLoader(mContext);
		imageLoader.setCache2File(true);
		imageLoader.setCachedDir(mContext.getCacheDir().getAbsolutePath());
		imageLoader.downloadImage(appIconUrl, true,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						if (bitmap != null) {
							iv_app_icon.setBackgroundDrawable(new BitmapDrawable(
									bitmap));
						} else {
							iv_app_icon
									.setBackgroundResource(R.drawable.icon_launcher);
						}
					}
				});
		tv_title.setText(mRes.getString(R.string.title_remmand));
		tv_version_new.setText(version_new);
		bt_upgrade.setText(mRes.getString(R.string.button_install));
	}

	/**
	 * 加载更新布局
	 */
	private void loadUpdateLayout() {
		// 更新格式: "update=appcode:版本号<>下载地址"
		appUrl = version_new
				.substring(version_new.indexOf("<>") + "<>".length());
		// 版本号
		String appCode = version_new.substring("update=".length(),
				version_new.indexOf("<>"));
		// Example: "update=2.1<>U" gives appUrl "U" and appCode "2.1", shown after the
		// hint_box_desk string and a space.
		appCode = mRes.getString(R.string.hint_box_desk) + " " + appCode;
		iv_app_icon.setBackgroundResource(R.drawable.update_icon);
		tv_title.setText(mRes.getString(R.string.title_update));
		tv_version_new.setText(appCode);
		bt_upgrade.setText(mRes.getString(R.string.button_upgrade));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key cancels the screen protector; back also dismisses, and the key is still passed
		// to the superclass.
		CommonUtil.cancelScreenProtect(mContext);
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			dismiss();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void checkDownloadPercent() {
		// 判断当前线程是否已完成
		for (ThreadInfo t : DownLoadService.threadList) {
			Log.i("t=", t.getUrl()+"----"+appUrl);
			if (t.getUrl().equals(appUrl))
				thread = t.getChildThread();
		}
		// thread keeps its earlier value when no entry matches, so a worker found before is still
		// used.
		if (thread != null && !thread.isFinish()) {
			// 设置button - 中止
			bt_upgrade.setText(mRes.getString(R.string.button_download_exit));
			isDownloadFlag = true;

			// 每秒查询一次下载进度
			if (mTimer != null) {
				mTimer.cancel();
			}
			// Any earlier timer is cancelled first so only one task polls; the task runs at once
			// and then every 1000 ms.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message msg = mHandler.obtainMessage();
					int value = 0;
					// The percent is downLength*100/fileLength, e.g. 512 of 2048 gives 25; it
					// stays 0 until the file length is known.
					if (thread.getFileLength() != 0) {
						value = (int) (thread.getDownLength() * 100 / thread.getFileLength());
					}
					msg.obj = value;
					msg.what = LENGTH;
					mHandler.sendMessage(msg);
					// Reaching 100 closes the dialog and stops this task.
					if (value >= 100) {
						dismiss();
						cancel();
					}

				}
			}, 0, 1000);
		}
	}
}
