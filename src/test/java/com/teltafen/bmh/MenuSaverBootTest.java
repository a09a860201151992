/*
 * Tests the menu dialogs, the desk settings, the screen saver service and activity, and the boot,
 * wake and sleep receivers by sending broadcasts and keys through an AndroidHost. Results are read
 * from shared preferences, recorded intents and the latest dialog. freshProcess resets the app's
 * static flags and then builds a new host, whose constructor ends services left by earlier tests.
 * press and idle only run the main looper's pending messages, while host.run also advances time
 * and creates the services and activities the app requests. Tests use run wherever a service or
 * activity must actually start.
 */
package com.teltafen.bmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.teltafen.bmh.ui.DeskSettingDialog;
import com.teltafen.bmh.ui.HomeActivity;
import com.teltafen.bmh.ui.HomeService;
import com.teltafen.bmh.ui.HomeWindowDialog;
import com.teltafen.bmh.ui.MenuDialog;
import com.teltafen.bmh.ui.ScreenProtectActivity;
import com.teltafen.bmh.ui.WallpaperDialog;
import com.teltafen.bmh.util.LauncherService;
import com.teltafen.bmh.util.ScreenProtectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Menu, desk settings, screen saver, boot/wake/sleep receivers. */
@RunWith(RobolectricTestRunner.class)
public class MenuSaverBootTest {
	private AndroidHost host;

	@Before
	public void freshProcess() {
		// static state of the app as a new process has it (earlier tests ran in this JVM)
		HomeActivity.isShowing = false;
		HomeActivity.isRunning = false;
		HomeService.isRunning = false;
		LauncherService.launcherFlag = false;
		// Built after the flags are reset, so that everything the new host starts reads the reset
		// values.
		host = new AndroidHost();
	}

	@Test
	public void menuItemsOverTheHomeKeyOverlay() {
		HomeWindowDialog overlay = homeKeyOverlay();

		MenuDialog menu = openMenu(overlay);
		// The app's dialog-close broadcast must dismiss an open menu.
		host.app.sendBroadcast(new Intent("com.teltafen.bmh.ACTION_DIALOG_CLOSE"));
		idle();
		assertFalse(menu.isShowing());

		menu = openMenu(overlay);
		// Each item replaces the menu with its own dialog or action; the overlay is checked only
		// where an item should keep it or drop it.
		press(menu.findViewById(R.id.iv_desk_bg));
		assertTrue(latest() instanceof DeskSettingDialog && latest().isShowing());
		assertFalse(menu.isShowing());

		// the wallpaper item's own HomeWindowManger must not take the overlay's place
		menu = openMenu(overlay);
		press(menu.findViewById(R.id.iv_wallpaper_bg));
		assertTrue(latest() instanceof WallpaperDialog && latest().isShowing());
		assertFalse(menu.isShowing());
		assertTrue(overlay.isShowing());

		menu = openMenu(overlay);
		// The system item starts Android's settings and closes both the overlay and the menu, so
		// the next item needs a new overlay.
		press(menu.findViewById(R.id.iv_system_bg));
		assertEquals(android.provider.Settings.ACTION_SETTINGS, lastStarted().getAction());
		assertFalse(overlay.isShowing());
		assertFalse(menu.isShowing());

		overlay = homeKeyOverlay();
		// The uninstall item asks Android to uninstall this app itself.
		press(openMenu(overlay).findViewById(R.id.iv_uninstall_bg));
		Intent delete = lastStarted();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.teltafen.bmh", delete.getDataString());
	}

	@Test
	public void screenSaverSwitchStartsStopsAndIsSaved() {
		HomeActivity home = reachHome();
		SharedPreferences setting = host.app.getSharedPreferences("Setting", 0);
		assertTrue(host.services.containsKey(ScreenProtectService.class)); // first launch turns it on

		DeskSettingDialog desk = openDesk(home);
		assertSwitch(desk, R.drawable.desk_screen_open);
		// The switch flips its icon, saves screenOpen as false and stops ScreenProtectService;
		// run(100) lets the host destroy it.
		press(desk.findViewById(R.id.iv_switch_bg));
		host.run(100);
		assertSwitch(desk, R.drawable.desk_screen_close);
		assertFalse(setting.getBoolean("screenOpen", true));
		assertFalse(host.services.containsKey(ScreenProtectService.class));
		// switched off, even with a start command (as Android restarts a sticky service): the
		// count reaching the limit opens nothing
		host.app.startService(new Intent(host.app, ScreenProtectService.class));
		host.run(100);
		// One below the 900 s limit: with the saver switched on, counting during the 1.6 s that
		// follow would reach the limit and open ScreenProtectActivity.
		ScreenProtectService.screenTime = 899;
		runFor(1600);
		assertEquals(0, count(host.startedActivities, ScreenProtectActivity.class));

		// The dialog is closed and reopened, so the icon checked is read from the saved setting
		// and not from the old dialog.
		back(desk);
		desk = openDesk(home);
		assertSwitch(desk, R.drawable.desk_screen_close);
		press(desk.findViewById(R.id.iv_switch_bg));
		host.run(100);
		assertSwitch(desk, R.drawable.desk_screen_open);
		assertTrue(setting.getBoolean("screenOpen", false));
		assertTrue(host.services.containsKey(ScreenProtectService.class));

		back(desk);
		assertSwitch(openDesk(home), R.drawable.desk_screen_open);
	}

	@Test
	public void screenSaverOpensAtTheLimitCyclesAndAKeyEndsIt() {
		reachHome();
		ScreenProtectService.screenTime = 897; // SCREEN_TIME_LIMIT is 900 s
		// From 897 the limit is three seconds away; runUntil waits up to 6 s for the saver.
		ScreenProtectActivity saver = host.runUntil(ScreenProtectActivity.class, 6000);
		ImageSwitcher images = (ImageSwitcher) saver.findViewById(R.id.is_image_change);
		// The saver opens on screen01.
		assertTrue(holds(images, R.drawable.screen01));
		assertFalse(holds(images, R.drawable.screen02));

		// Polls with run(100) for up to 9 s of real time until screen02 appears, and records how
		// long that took.
		long opened = System.currentTimeMillis();
		while (!holds(images, R.drawable.screen02) && System.currentTimeMillis() - opened < 9000) {
			host.run(100);
		}
		long took = System.currentTimeMillis() - opened;
		assertTrue(holds(images, R.drawable.screen02));
		// The image must not change before 6 s of real time have passed.
		assertTrue("changed after " + took + " ms", took > 6000);

		// A key on the saver finishes it and sets screenTime back to at most 1, so counting starts
		// again near zero.
		saver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		saver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		host.run(100);
		assertTrue(saver.isFinishing());
		assertTrue(ScreenProtectService.screenTime <= 1);
	}

	@Test
	public void bootOpensTheSplashAndTheNetworkStartsHomeServiceUnlessHomeFlagIsOff() {
		SharedPreferences setting = host.app.getSharedPreferences("Setting", 0);
		// With homeFlag false, a connectivity change starts no HomeService.
		setting.edit().putBoolean("homeFlag", false).commit();
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.run(100);
		assertEquals(0, count(host.startedServices, HomeService.class));

		// With the key removed, its default applies: the same broadcast starts HomeService, and
		// the host creates it.
		setting.edit().remove("homeFlag").commit();
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.run(100);
		assertEquals(1, count(host.startedServices, HomeService.class));
		assertTrue(host.services.containsKey(HomeService.class));

		// BOOT_COMPLETED opens SplashActivity; the host starts it because its component is in this
		// app's package.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.run(100);
		assertTrue(host.current() instanceof SplashActivity);
		host.runUntil(HomeActivity.class, 20000); // and the splash goes on as at any start
	}

	@Test
	public void wakeReceiverStartsHomeServiceOnceAndLauncherServiceSignalsOnlyWhenFlagged() {
		host.launch(); // the splash registers WakeReceiver
		// SCREEN_OFF alone opens no splash; SCREEN_ON then starts HomeService and the splash once
		// each.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run(100);
		assertEquals(0, count(host.startedActivities, SplashActivity.class)); // sleep is no wake
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.run(100);
		assertEquals(1, count(host.startedServices, HomeService.class));
		assertEquals(1, count(host.startedActivities, SplashActivity.class));
		assertTrue(HomeService.isRunning);

		// HomeActivity starts LauncherService as it stops; SleepReceiver sets the flag
		ServiceController<LauncherService> launcher =
				org.robolectric.Robolectric.buildService(LauncherService.class).create();
		launcher.startCommand(0, 1);
		idle();
		// With launcherFlag unset, a start command broadcasts no com.teltafen.bmh.Launcher action.
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			assertFalse("com.teltafen.bmh.Launcher".equals(sent.getAction()));
		}
		LauncherService.launcherFlag = true;
		launcher.startCommand(0, 2);
		host.run(100);
		// With the flag set, the next command opens the splash again without another HomeService
		// start and clears the flag.
		assertEquals(2, count(host.startedActivities, SplashActivity.class));
		assertEquals(1, count(host.startedServices, HomeService.class));
		assertFalse(LauncherService.launcherFlag);
		launcher.destroy();
		host.runUntil(HomeActivity.class, 20000); // the splash ends its work before the next test
	}

	private HomeActivity reachHome() {
		host.launch();
		return host.runUntil(HomeActivity.class, 20000);
	}

	/** HomeService as the app has it running, then the HOME key as Android reports it. */
	private HomeWindowDialog homeKeyOverlay() {
		// Starts HomeService only if none exists yet, so the overlay comes from a single instance.
		if (!host.services.containsKey(HomeService.class)) {
			host.app.startService(new Intent(host.app, HomeService.class));
			host.run(100);
		}
		// CLOSE_SYSTEM_DIALOGS with reason homekey is how Android reports the HOME key; the app
		// must answer with the showing overlay.
		host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		lastStarted(); // HomeActivity, left unstarted: the overlay stays over the app in front
		HomeWindowDialog overlay = (HomeWindowDialog) latest();
		assertTrue(overlay.isShowing());
		return overlay;
	}

	private MenuDialog openMenu(HomeWindowDialog overlay) {
		press(overlay.getIb_menu());
		return (MenuDialog) latest();
	}

	private DeskSettingDialog openDesk(HomeActivity home) {
		press(home.findViewById(R.id.ib_menu));
		press(latest().findViewById(R.id.iv_desk_bg));
		return (DeskSettingDialog) latest();
	}

	private static void assertSwitch(DeskSettingDialog desk, int drawable) {
		View sw = desk.findViewById(R.id.iv_switch);
		assertEquals(drawable, shadowOf(sw.getBackground()).getCreatedFromResId());
	}

	/**
	 * Whether the switcher holds that image. Which child shows it is not asked: Robolectric's
	 * ViewAnimator shadow keeps its own index, so ImageSwitcher puts every image on one child.
	 */
	private static boolean holds(ImageSwitcher images, int drawable) {
		for (int k = 0; k < images.getChildCount(); k++) {
			Drawable d = ((ImageView) images.getChildAt(k)).getDrawable();
			// Skips children without a drawable, such as a child that has not been given an image
			// yet.
			if (d != null && shadowOf(d).getCreatedFromResId() == drawable) {
				return true;
			}
		}
		return false;
	}

	/** The remote's OK key on a view. */
	private static void press(View v) {
		// Dispatches straight to the view, not through its window, so focus never moves; idle runs
		// only messages already due, without advancing the host's clock or starting services.
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		idle();
	}

	private void back(Dialog d) {
		// Sent through host.key so the dialog's window handles BACK; the dialog must then be
		// closed.
		host.key(d, KeyEvent.KEYCODE_BACK);
		assertFalse(d.isShowing());
	}

	private void runFor(long realMs) {
		// Loops run(100) until realMs of wall-clock time have passed; each step also sleeps 20 ms
		// for the app's threads, so the looper time advanced is not fixed.
		long end = System.currentTimeMillis() + realMs;
		while (System.currentTimeMillis() < end) {
			host.run(100);
		}
	}

	/** The last activity intent Robolectric recorded since the previous call. */
	private Intent lastStarted() {
		// Drains Robolectric's started-activity queue, which host steps read too; homeKeyOverlay
		// relies on this to leave HomeActivity unstarted.
		Intent last = null;
		for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(List<Intent> intents, Class<?> cls) {
		int n = 0;
		for (Intent i : intents) {
			// Matches by component class name, so intents without a component, such as the
			// settings or delete actions, never count.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				n++;
			}
		}
		return n;
	}
}
