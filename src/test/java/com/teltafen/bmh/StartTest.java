/*
 * Launches the app as on a fresh install with two user apps. It checks that SplashActivity comes
 * first and that HomeActivity is reached afterwards, with firstLaunch cleared, screenOpen set and
 * both apps saved under AppListPerference in install order.
 */
package com.teltafen.bmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.ui.HomeActivity;
import com.teltafen.bmh.util.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshInstallReachesHomeWithTheUserApps() throws Exception {
		HomeActivity.isRunning = false; // a fresh install: no home screen ran in this process
		AndroidHost.installApp("com.example.video", "Video");
		AndroidHost.installApp("com.example.music", "Music");
		AndroidHost host = new AndroidHost();
		host.launch();
		// The splash must be current straight after launch, before runUntil moves the looper on.
		assertTrue(host.current() instanceof SplashActivity);

		host.runUntil(HomeActivity.class, 20000);

		SharedPreferences setting = host.app.getSharedPreferences("Setting", 0);
		assertFalse(setting.getBoolean("firstLaunch", true));
		assertTrue(setting.getBoolean("screenOpen", false));
		// Exactly the two installed user apps, video first and music second, matching the order of
		// installApp.
		List<AppInfo> apps = DataUtil.readAppList(host.app, "AppListPerference");
		assertEquals(2, apps.size());
		assertEquals("com.example.video", apps.get(0).getPackageName());
		assertEquals("com.example.music", apps.get(1).getPackageName());
	}
}
