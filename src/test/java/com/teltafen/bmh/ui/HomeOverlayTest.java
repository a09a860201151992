/*
 * Robolectric tests for the overlay that HomeService shows when the HOME key is pressed. The
 * helpers save installed and recommended app lists, weather and a wallpaper choice. They then
 * start HomeService and send the HOME broadcast, and the tests read the resulting HomeWindowDialog
 * and press its keys. Each test checks that the overlay matches HomeActivity, resets to its first
 * page and tile on a repeat HOME, passes actions such as page changes and uninstall confirms on to
 * HomeActivity, and hides when other screens open. HomeActivity's flags and
 * HomeWindowManger.CURSOR_STATE are static, so they carry over between tests.
 */
package com.teltafen.bmh.ui;

import static org.junit.Assert.*;
import static android.view.KeyEvent.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.teltafen.bmh.AndroidHost;
import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.entity.ClockTime;
import com.teltafen.bmh.net.WeatherHelper;
import com.teltafen.bmh.util.CommonUtil;
import com.teltafen.bmh.util.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import java.util.*;

/** HOME key overlay: HomeService, HomeWindowManger, HomeWindowDialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeOverlayTest {
	/**
	 * Created afresh in device(), so every test must go through device() or boot() before touching
	 * it.
	 */
	private AndroidHost host;

	@Before
	public void freshProcess() {
		// These statics survive between tests in one JVM; clearing them makes each test start like
		// a new process.
		HomeActivity.isShowing = HomeActivity.isRunning = false;
	}

	/** After first launch: installed App0.., recommended apps, weather, wallpaper 2. */
	private void device(int installed, String... remmand) {
		// The installed list keeps only package names in install order; each recommended entry
		// gets a name and a package built from that name.
		List<AppInfo> apps = new ArrayList<>(), rec = new ArrayList<>();
		for (int i = 0; i < installed; i++) {
			AndroidHost.installApp("com.example.app" + i, "App" + i);
			apps.add(new AppInfo());
			apps.get(i).setPackageName("com.example.app" + i);
		}
		for (String name : remmand) {
			AppInfo a = new AppInfo();
			a.setAppName(name);
			a.setPackageName("com.vendor." + name);
			rec.add(a);
		}
		host = new AndroidHost();
		DataUtil.saveAppList(host.app, apps, "AppListPerference");
		DataUtil.saveAppList(host.app, rec, "AppListRemmand");
		// commit() writes synchronously, so the weather and wallpaper values are saved before
		// HomeService starts and reads them.
		host.app.getSharedPreferences("Setting", 0).edit().putString("weather_Detail", "小雨")
				.putString("weather_Temp", "5℃-12℃").putInt("wallpaper_mark", 2).commit();
	}

	/** Started as Android does. */
	private void service() {
		// The service is built, created and given start id 1, then registered in host.services so
		// the host can reach it.
		host.services.put(HomeService.class, Robolectric.buildService(HomeService.class).create().startCommand(0, 1));
	}

	/** ... then HOME: the overlay, HomeActivity under it. */
	private HomeWindowDialog boot(int installed, String... remmand) {
		device(installed, remmand);
		service();
		home();
		// Waits up to 5000 for HomeActivity to start under the overlay before taking the latest
		// dialog.
		host.runUntil(HomeActivity.class, 5000);
		return overlay();
	}

	/** The HOME key as Android sends it. */
	private void home() {
		host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		// Gives the broadcast time to be delivered and the overlay to be built.
		host.run(300);
	}

	private static HomeWindowDialog overlay() {
		return (HomeWindowDialog) getLatestDialog();
	}

	private static boolean shows(Class<?> cls) {
		Dialog d = getLatestDialog();
		// isInstance is false for null, so this needs no separate null check.
		return cls.isInstance(d) && d.isShowing();
	}

	/** A remote's key; an unhandled down moves focus, as ViewRootImpl does. */
	private void key(Dialog d, int code) {
		host.key(d, code);
		host.run(200);
	}

	/** Tile titles on the pages attached, "*" when faded (recommended). */
	private static String tiles(Window w) {
		View root = w.getDecorView();
		List<String> t = new ArrayList<>();
		// Tile views use ids from 11 upward; only ids found on attached pages are listed, in id
		// order.
		for (int id = 11; id <= 40; id++) {
			if (root.findViewById(id) != null) {
				TextView tv = (TextView) root.findViewById(id).findViewById(R.id.tv_app_title);
				// Recommended tiles are drawn in the translucent white 0x50ffffff, so "*" marks
				// them.
				t.add(tv.getText() + (tv.getCurrentTextColor() == 0x50ffffff ? "*" : ""));
			}
		}
		return t.toString();
	}

	private static int resId(View v) {
		// Compares the resource id a background was inflated from, not its pixels.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String weather(HomeWindowDialog o) {
		return ((TextView) o.getTs_weather().getCurrentView()).getText().toString();
	}

	@Test
	public void homeKeyShowsTheHomeScreenOverAppsClosesDialogsAndStartsHome() throws Exception {
		device(2, "Rec");
		host.launch();   // the splash starts HomeService
		HomeActivity home = host.runUntil(HomeActivity.class, 20000);
		home.findViewById(R.id.ib_menu).performClick();
		host.run(200);
		Dialog menu = getLatestDialog();
		// Cleared so that index 0 below is the activity started by the HOME key.
		host.startedActivities.clear();

		home();
		HomeWindowDialog o = overlay();
		assertTrue(o.isShowing());
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, o.getWindow().getAttributes().type);
		assertFalse(menu.isShowing());
		assertEquals(HomeActivity.class.getName(), host.startedActivities.get(0).getComponent().getClassName());
		assertEquals(tiles(home.getWindow()), tiles(o.getWindow()));
		assertTrue(tiles(o.getWindow()).endsWith("*, App0, App1]"));   // recommended (a vendor server's if up), installed
		ClockTime ct = CommonUtil.getFormatSysTime();
		assertEquals(ct.getTimeFormat() + ct.getDateFormat(), "" + o.getTv_clock().getText() + o.getTv_date().getText());
		String detail = host.app.getSharedPreferences("Setting", 0).getString("weather_Detail", null);
		assertEquals(detail, weather(o));
		assertEquals(WeatherHelper.getIcon(detail), resId(o.getIv_weather()));
		assertEquals(resId(home.findViewById(R.id.iv_net)), resId(o.getIv_net()));
		assertEquals(R.drawable.wallpaper02, resId(o.findViewById(R.id.ll_home)));
	}

	@Test
	public void homeKeyOnTheShowingOverlayKeepsItOnTheFirstPageAndTile() {
		// Twelve installed apps give the pager a second page, so five moves to the right cross
		// onto it.
		HomeWindowDialog o = boot(12);
		ViewPager homePager = (ViewPager) host.current().findViewById(R.id.vp_app_list);
		for (int i = 0; i < 5; i++) {
			key(o, KEYCODE_DPAD_RIGHT);
		}
		assertEquals(1, o.getVp_app_list().getCurrentItem());
		assertEquals(21, o.getCurrentFocus().getId());
		assertEquals(1, homePager.getCurrentItem());   // ACTION_PAGE_CHANGE handed on
		// Enters sort mode so the HOME press below must also leave it: CURSOR_STATE back to 0 and
		// the sort button visible.
		o.getIb_sort().performClick();

		home();
		assertTrue(o.isShowing());
		assertEquals(0, o.getVp_app_list().getCurrentItem());
		assertEquals(11, o.getCurrentFocus().getId());
		assertEquals(0, HomeWindowManger.CURSOR_STATE);
		assertEquals(View.VISIBLE, o.getIb_sort().getVisibility());
		assertEquals(0, homePager.getCurrentItem());
	}

	@Test
	public void homeKeysWhileTheOverlayIsHiddenKeepOneClock() {
		HomeWindowDialog o = boot(1);
		// Counts live timer threads first; repeated hide-then-HOME cycles must not add any, so the
		// overlay keeps one clock timer.
		long timers = timerThreads();
		for (int i = 0; i < 3; i++) {
			HomeWindowManger.hideHome();
			home();
		}
		assertTrue(o.isShowing());
		assertTrue(timerThreads() <= timers);
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" followed by a number by default.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
	}

	@Test
	public void overlayTilesAndButtonsActAsHomeActivitys() {
		HomeWindowDialog o = boot(3, "RecA", "RecB");
		key(o, KEYCODE_DPAD_CENTER);   // RecB, the last saved, comes first
		assertTrue(shows(UpdateDialog.class));
		assertEquals("RecB", ((TextView) getLatestDialog().findViewById(R.id.tv_version_new)).getText().toString());

		home();
		key(o, KEYCODE_DPAD_RIGHT);   // App0
		host.startedActivities.clear();
		key(o, KEYCODE_DPAD_CENTER);
		assertEquals("com.example.app0", host.startedActivities.get(0).getComponent().getPackageName());
		// Starting an app hides the overlay.
		assertFalse(o.isShowing());

		home();
		o.getIb_running().performClick();
		assertTrue(shows(RuningDialog.class));
		home();
		o.getIb_menu().performClick();
		assertTrue(shows(MenuDialog.class));
	}

	@Test
	public void sortAndUninstallModesWorkOnTheOverlay() throws Exception {
		HomeWindowDialog o = boot(3, "RecA", "RecB");
		key(o, KEYCODE_DPAD_RIGHT);
		o.getIb_sort().performClick();
		// In sort mode the centre key picks up the focused tile, and the down key moves it below
		// App1, giving App1, App0, App2.
		key(o, KEYCODE_DPAD_CENTER);   // lock App0
		key(o, KEYCODE_DPAD_DOWN);     // below App1
		assertEquals("[RecB*, RecA*, App1, App0, App2]", tiles(o.getWindow()));
		key(o, KEYCODE_DPAD_CENTER);   // save
		// After saving, App0 sits at index 1 of the saved installed list.
		assertEquals("com.example.app0", DataUtil.readAppList(host.app, "AppListPerference").get(1).getPackageName());
		key(o, KEYCODE_BACK);
		home();

		o.getIb_uninstall().performClick();
		key(o, KEYCODE_DPAD_DOWN);     // RecA
		key(o, KEYCODE_DPAD_CENTER);   // handed on to HomeActivity's confirm dialog
		assertFalse(o.isShowing());
		AlertDialog confirm = (AlertDialog) getLatestDialog();
		assertEquals("RecA", shadowOf(confirm).getTitle().toString());
		// The negative button is the one that deletes here.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // 删除
		host.run(200);
		List<AppInfo> rec = DataUtil.readAppList(host.app, "AppListRemmand");
		assertEquals(1, rec.size());
		assertEquals("RecB", rec.get(0).getAppName());

		home();   // back in normal state, with its buttons
		assertEquals(0, HomeWindowManger.CURSOR_STATE);
		o.getIb_uninstall().performClick();
		key(o, KEYCODE_DPAD_DOWN);     // App1, after RecB
		host.startedActivities.clear();
		key(o, KEYCODE_DPAD_CENTER);
		assertEquals("package:com.example.app1", host.startedActivities.get(0).getDataString());
		// 1 is App1's index in the installed list, which HomeActivity holds while the system
		// confirm is showing.
		assertEquals(1, HomeActivity.deleteIndex);
		assertFalse(o.isShowing());   // the system's confirm is not under the overlay
		home();
		assertEquals(View.VISIBLE, o.getIb_uninstall().getVisibility());
	}

	@Test
	public void overlayKeysMenuOpensRunningAndBackLeavesSortModeAndHidesOverHome() {
		HomeWindowDialog o = boot(3, "Rec");
		key(o, KEYCODE_MENU);
		assertTrue(shows(RuningDialog.class));
		home();

		key(o, KEYCODE_DPAD_RIGHT);
		o.getIb_sort().performClick();
		key(o, KEYCODE_DPAD_CENTER);
		key(o, KEYCODE_DPAD_DOWN);   // moved, not saved
		// The move is not saved, so BACK below restores the saved order App0, App1, App2.
		assertEquals("[Rec*, App0, App2, App1]", tiles(o.getWindow()));
		key(o, KEYCODE_BACK);
		assertEquals(0, HomeWindowManger.CURSOR_STATE);
		assertEquals(View.VISIBLE, o.getIb_sort().getVisibility());
		assertEquals("[Rec*, App0, App1, App2]", tiles(o.getWindow()));
		assertFalse(o.isShowing());   // HomeActivity shows under it
	}

	@Test
	public void screensThatCallHideHomeHideTheOverlayAndNothingWhenNoneShows() {
		device(2, "Rec");
		service();
		// This broadcast opens ScreenProtectActivity, which also hides the overlay when one shows.
		Runnable saver = () -> host.app.sendBroadcast(new Intent("com.teltafen.bmh.USER_SCREEN_START"));
		saver.run();   // no overlay yet
		host.runUntil(ScreenProtectActivity.class, 5000);
		// Before any HOME key no overlay has been created, so the screen saver opens with no
		// dialog.
		assertNull(overlay());
		home();
		HomeWindowDialog o = overlay();
		HomeActivity home = host.runUntil(HomeActivity.class, 5000);
		hides(o, () -> home.findViewById(R.id.ib_menu).performClick());   // MenuDialog
		hides(o, () -> home.findViewById(11).performClick());   // UpdateDialog, from the recommended tile
		hides(o, saver);   // ScreenProtectActivity
		hides(o, () -> host.start(new Intent(host.app, JumpActivity.class).putExtra("jumpPackage", "com.example.app1")));
	}

	/**
	 * Each check first shows the overlay again with HOME, then opens the screen and expects the
	 * overlay hidden.
	 */
	private void hides(HomeWindowDialog o, Runnable screen) {
		home();
		assertTrue(o.isShowing());
		screen.run();
		host.run(200);
		assertFalse(o.isShowing());
	}

	@Test
	public void overlayWeatherAlternatesDetailAndTemperature() {
		HomeWindowDialog o = boot(1);
		assertEquals("小雨", weather(o));
		// The switcher runs on a wall-clock timer, so the loop polls real time with a 20 s cap,
		// advancing the host 100 at a time.
		long end = System.currentTimeMillis() + 20000;   // HomeService's timer: 15 s of real time
		while (!"5℃-12℃".equals(weather(o)) && System.currentTimeMillis() < end) {
			host.run(100);
		}
		assertEquals("5℃-12℃", weather(o));
	}
}
