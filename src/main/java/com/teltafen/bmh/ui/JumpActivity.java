/*
 * Launches the app named by the "jumpPackage" extra. When the user comes back from that app, it
 * forwards to HomeActivity if that is running, or to SplashActivity otherwise, and then closes.
 * The static onBack flag, set in onStop and read in onStart, tells the first start apart from the
 * return.
 */
package com.teltafen.bmh.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.teltafen.bmh.SplashActivity;

public class JumpActivity extends Activity
{

	/**
	 * Static, so it is shared by every instance; it is cleared on create and again after
	 * forwarding.
	 */
	public static boolean onBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onBack = false;
	}

	private void launchApp()
	{
		String packageName = this.getIntent().getStringExtra("jumpPackage");
		try
		{
			Intent intentJump = getPackageManager()
					.getLaunchIntentForPackage(packageName);
			startActivity(intentJump);
			// 隐藏底下导航条
			HomeWindowManger.hideHome();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onStart()
	{
		// True only after an earlier onStop, which means the launched app took the screen and this
		// activity is now visible again.
		if (onBack)
		{
			Log.e("t", "回来了");
			Intent intent;
			if (HomeActivity.isRunning)
			{
				intent = new Intent(this.getApplicationContext(), HomeActivity.class);
				startActivity(intent);
			}
			else
			{
				intent = new Intent(this.getApplicationContext(), SplashActivity.class);
				startActivity(intent);
			}
			onBack = false;
			finish();
		}
		else
		{
			Log.e("t", "正在走");
			launchApp();
		}

		super.onStart();
	}

	@Override
	protected void onStop()
	{
		if (!onBack)
		{
			onBack = true;
		}
		super.onStop();
	}

}
