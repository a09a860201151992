/*
 * A system-alert menu dialog with four image buttons: desk settings, system settings, wallpaper,
 * and uninstalling this app. Each button opens its target and then closes the menu. While the
 * dialog exists it listens for HomeService.ACTION_DIALOG_CLOSE and dismisses itself, and the
 * static isShowing flag records whether a menu is up.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.teltafen.bmh.R;

public class MenuDialog extends Dialog
{
	public static boolean isShowing;

	private ImageView iv_desk_bg;
	private ImageView iv_system_bg;
	private ImageView iv_wallpaper_bg;
	private ImageView iv_uninstall_bg;

	private Resources mRes;
	private Context mContext;

	public MenuDialog(Context context, int theme)
	{
		super(context, theme);
		mContext = context;
		mRes = context.getResources();
		this.setContentView(R.layout.menu_main);
		// The system-alert window type lets the dialog appear above other apps' windows, not only
		// over an activity of this app.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		loadView();
		// 注册接收关闭Dialog通知
		isShowing = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(HomeService.ACTION_DIALOG_CLOSE);
		// Registered once here and unregistered in dismiss, so the context stops holding the
		// receiver once the dialog is gone.
		mContext.registerReceiver(dialogCloseBroadcastReceiver, filter);
	}

	@Override
	public void show()
	{
		if (HomeActivity.isShowing)
		{
			HomeWindowManger.hideHome();
		}
		super.show();
	}

	@Override
	public void dismiss()
	{
		isShowing = false;
		// dismiss can run more than once, from the close broadcast and from cancel, which also
		// goes through dismiss. Unregistering a receiver that is already removed throws
		// IllegalArgumentException, which this catch absorbs.
		try
		{
			mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.dismiss();
	}

	private void loadView()
	{
		this.iv_desk_bg = (ImageView) findViewById(R.id.iv_desk_bg);
		this.iv_system_bg = (ImageView) findViewById(R.id.iv_system_bg);
		this.iv_wallpaper_bg = (ImageView) findViewById(R.id.iv_wallpaper_bg);
		this.iv_uninstall_bg = (ImageView) findViewById(R.id.iv_uninstall_bg);

		this.iv_desk_bg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new DeskSettingDialog(mContext, R.style.Translucent_Custom).show();
				// cancel ends in dismiss, so the receiver is unregistered and isShowing cleared
				// here too.
				MenuDialog.this.cancel();
			}
		});

		this.iv_system_bg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If no activity handles ACTION_SETTINGS, startActivity throws and the Wi-Fi
				// dialog is shown instead. In that case dismiss is skipped and the menu stays
				// open. FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an activity.
				try
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					HomeWindowManger.hideHome();
					MenuDialog.this.dismiss();
				} catch (Exception e)
				{
					openSystem();
				}

			}
		});
		this.iv_wallpaper_bg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new HomeWindowManger(mContext).getHomeWindow().showWallpaperDialog();
				MenuDialog.this.cancel();
			}
		});
		this.iv_uninstall_bg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.e("t=", "进来了");
				MenuDialog.this.uninstallSelf();
				MenuDialog.this.cancel();
			}
		});
	}

	private void uninstallSelf()
	{
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_DELETE);
		// A "package:" URI built from this app's own package name makes ACTION_DELETE ask to
		// uninstall this app.
		intent.setData(Uri.parse("package:" + mContext.getPackageName()));
		mContext.startActivity(intent);
		HomeWindowManger.hideHome();
	}

	private void openSystem()
	{
		WifiDialog mDialogSystem = new WifiDialog(mContext, R.style.Translucent_Custom);
		mDialogSystem.show();
	}

	/**
	 * 关闭Dialog接收器
	 */
	protected BroadcastReceiver dialogCloseBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			MenuDialog.this.dismiss();
		}
	};
}
