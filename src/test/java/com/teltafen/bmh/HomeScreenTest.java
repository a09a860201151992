/*
 * Drives HomeActivity, reached through the splash, with an AndroidHost: it presses remote keys and
 * sends broadcasts, then checks the tiles, pages, saved app lists, dialogs and icons that result.
 * Each test installs fake apps with AndroidHost.installApp. Then startHome or launchHome sets the
 * field home, which every tile, title and page helper reads, so one of them must run before those
 * helpers. Saved lists are read back through DataUtil under the keys the app writes, so order
 * assertions check what a later start would load.
 */
package com.teltafen.bmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.ui.HomeActivity;
import com.teltafen.bmh.ui.HomeService;
import com.teltafen.bmh.ui.MenuDialog;
import com.teltafen.bmh.ui.WallpaperDialog;
import com.teltafen.bmh.util.DataUtil;
import com.teltafen.bmh.util.LauncherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Home screen jobs: HomeActivity as the splash opens it, driven by remote keys. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * D-pad key codes for AndroidHost.key; OK is the centre key, which activates the focused view.
	 */
	private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
			DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	private AndroidHost host;
	private HomeActivity home;

	/**
	 * Runs before each test, ahead of the host and any activity, so HomeActivity reads these reset
	 * statics when it is created.
	 */
	@Before
	public void freshProcess() {
		// The app's statics outlive a test in Robolectric; a new process starts with them unset.
		HomeActivity.isRunning = false;
		HomeActivity.CURSOR_STATE = 0;
	}

	/**
	 * Package names and labels are zero-padded to two digits, so app 3 is tv.app03 with a label
	 * ending in 03; installing in this order lets the page test expect app p*10+j at position j of
	 * page p.
	 */
	private void installApps(int n) {
		for (int i = 1; i <= n; i++) {
			AndroidHost.installApp(String.format("tv.app%02d", i), String.format("应用%02d", i));
		}
	}

	/**
	 * Saves the given recommended apps, possibly none, under AppListRemmand before launch so the
	 * splash keeps them; the new host also ends services that earlier tests left running.
	 */
	private HomeActivity startHome(AppInfo... recommended) throws Exception {
		host = new AndroidHost();
		DataUtil.saveAppList(host.app, List.of(recommended), "AppListRemmand");
		return launchHome();
	}

	/** Splash, then home (no vendor server here: the splash keeps the saved recommended apps). */
	private HomeActivity launchHome() {
		host.launch();
		return home = host.runUntil(HomeActivity.class, 20000);
	}

	/** OK on a control that starts one activity. */
	private Intent okStarts(View v) {
		// Takes the count of recorded activity intents before the press; run(200) lets the host
		// drain started activities, so exactly one new intent must appear, at index n.
		int n = host.startedActivities.size();
		ok(v);
		host.run(200);
		assertEquals(n + 1, host.startedActivities.size());
		return host.startedActivities.get(n);
	}

	/**
	 * Tiles are found by id: page p counted from 1, times 10, plus position j, so tile 12 is the
	 * second tile of the first page; the page container itself has id p times 1000.
	 */
	private View tile(int id) {
		return home.findViewById(id);
	}

	private String title(int id) {
		return ((TextView) tile(id).findViewById(R.id.tv_app_title)).getText().toString();
	}

	/** Moves focus to a control, as the D-pad would, and presses OK. */
	private void ok(View v) {
		// requestFocus must succeed, otherwise OK would reach whatever held focus before and the
		// test would press the wrong control.
		assertTrue(v.requestFocus());
		host.key(OK);
	}

	/** Remote keys on a dialog, focus moved first. */
	private void keys(Dialog d, View focus, int... codes) {
		// A null focus leaves the dialog's focus where earlier keys moved it, as the wallpaper
		// test does for its final OK.
		if (focus != null) {
			assertTrue(focus.requestFocus());
		}
		host.key(d, codes);
	}

	private List<String> saved(String list) throws Exception {
		return names(DataUtil.readAppList(host.app, list));
	}

	private static List<String> names(List<AppInfo> apps) {
		return apps.stream().map(AppInfo::getPackageName).collect(Collectors.toList());
	}

	/**
	 * Counts every recorded HomeService start, whether or not the service already existed, so
	 * tests compare counts before and after a broadcast rather than absolute numbers.
	 */
	private long homeServiceAsks() {
		return host.startedServices.stream().filter(i -> i.getComponent().getClassName().equals(HomeService.class.getName())).count();
	}

	private void broadcast(Intent intent) {
		// Goes through the application, so the manifest receivers (which the host gave their
		// package: scheme) and the receivers registered at run time both get it; run(300) then
		// lets them act and lets the host start what they ask for.
		host.app.sendBroadcast(intent);
		host.run(300);
	}

	private int page() {
		return ((ViewPager) home.findViewById(R.id.vp_app_list)).getCurrentItem();
	}

	/**
	 * Tells a background apart by the drawable resource Robolectric recorded it was created from.
	 */
	private static int resId(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pagesOfTenTilesWithDotsAndHomeButtonBackToPageOne() throws Exception {
		// 23 apps make pages of 10, 10 and 3 tiles, hence three page dots.
		installApps(23);
		startHome();
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.ll_page_num)).getChildCount());
		int[] tiles = { 10, 10, 3 };
		for (int p = 0; p < 3; p++) {
			if (p > 0) {
				// Five RIGHT presses are expected to carry focus across to the next page.
				host.key(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
			}
			assertEquals(p, page());
			ViewGroup page = home.findViewById((p + 1) * 1000);
			assertEquals(tiles[p], page.getChildCount());
			for (int j = 1; j <= tiles[p]; j++) {
				// Tile (p+1)*10+j holds app p*10+j: on the second page (p=1), tile 25 shows the
				// label numbered 15.
				assertEquals(String.format("应用%02d", p * 10 + j), title((p + 1) * 10 + j));
				assertNotNull(tile((p + 1) * 10 + j).findViewById(R.id.iv_app_icon).getBackground());
			}
		}
		// From the last page, the home button must bring the pager back to page 0.
		ok(home.findViewById(R.id.ib_home));
		assertEquals(0, page());
	}

	@Test
	public void okOnATileStartsThatApp() throws Exception {
		installApps(2);
		startHome();
		assertEquals("tv.app02", okStarts(tile(12)).getComponent().getPackageName());
	}

	@Test
	public void sortLocksMovesAndSavesTheOrder() throws Exception {
		installApps(5);
		startHome();
		View locked = home.findViewById(R.id.iv_sort_locked);
		ok(home.findViewById(R.id.ib_sort));
		// In sort mode, OK on a tile picks it up and shows the lock icon until a second OK puts it
		// down.
		ok(tile(11));
		assertEquals(View.VISIBLE, locked.getVisibility());
		host.key(RIGHT, DOWN);
		assertEquals("应用01", title(14));
		host.key(OK);
		assertEquals(View.INVISIBLE, locked.getVisibility());
		// Putting the tile down saves the new order under AppListPerference; the asserted list
		// checks that app01 now sits fourth and that app05 stays last.
		assertEquals(List.of("tv.app03", "tv.app02", "tv.app04", "tv.app01", "tv.app05"), saved("AppListPerference"));
		assertEquals("节目列表保存成功！", ShadowToast.getTextOfLatestToast());
		// BACK leaves sort mode: CURSOR_STATE returns to 0 and the sort button is shown and
		// focusable again, so the D-pad can reach it.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, HomeActivity.CURSOR_STATE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ib_sort).getVisibility());
		assertTrue(home.findViewById(R.id.ib_sort).isFocusable());
	}

	/**
	 * Builds an entry of app type 1 for the saved recommended list; tests pass these to startHome.
	 */
	private static AppInfo recommended(String pkg, String name) {
		AppInfo a = new AppInfo();
		a.setAppType(1);
		a.setPackageName(pkg);
		a.setAppName(name);
		return a;
	}

	@Test
	public void uninstallModeDeletesInstalledAppsAndDropsRecommendedOnes() throws Exception {
		installApps(1);
		startHome(recommended("tv.rec1", "推荐一"), recommended("tv.rec2", "推荐二"));
		ok(home.findViewById(R.id.ib_uninstall));
		// OK on a recommended tile in uninstall mode opens a confirm dialog instead of starting
		// Android's uninstaller; its positive button closes it and leaves the list as it was.
		ok(tile(11));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		keys(dialog, dialog.getButton(DialogInterface.BUTTON_POSITIVE), OK); // 返回
		assertFalse(dialog.isShowing());
		assertEquals(List.of("tv.rec1", "tv.rec2"), saved("AppListRemmand"));

		ok(tile(11));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button deletes: the app leaves AppListRemmand, is recorded in
		// RemmandDeleteList, and the first page drops from three tiles to two.
		keys(dialog, dialog.getButton(DialogInterface.BUTTON_NEGATIVE), OK); // 删除
		assertEquals(List.of("tv.rec1"), saved("AppListRemmand"));
		assertEquals(List.of("tv.rec2"), DataUtil.readDeleteList(host.app, "RemmandDeleteList"));
		assertEquals(2, ((ViewGroup) home.findViewById(1000)).getChildCount());
		assertEquals("推荐一", title(11));

		// An installed app's tile instead starts ACTION_DELETE with its package: URI.
		Intent delete = okStarts(tile(12));
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:tv.app01", delete.getDataString());
	}

	@Test
	public void installAndRemovalKeepTilesAndSavedListInStep() throws Exception {
		installApps(2);
		startHome();
		AndroidHost.installApp("tv.news", "新闻");
		// The package: scheme the host added lets this broadcast reach the app's receiver; the new
		// app takes tile 13 and is appended to the saved order.
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:tv.news")));
		assertEquals("新闻", title(13));
		assertEquals(List.of("tv.app01", "tv.app02", "tv.news"), saved("AppListPerference"));

		ok(home.findViewById(R.id.ib_uninstall));
		assertEquals(Intent.ACTION_DELETE, okStarts(tile(11)).getAction());
		// Starting the uninstaller removes nothing by itself, so the test deletes the package and
		// sends the broadcast Android would send.
		shadowOf(host.app.getPackageManager()).deletePackage("tv.app01");
		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:tv.app01")));
		assertEquals(2, ((ViewGroup) home.findViewById(1000)).getChildCount());
		assertEquals("应用02", title(11));
		assertEquals(List.of("tv.app02", "tv.news"), saved("AppListPerference"));

		// a later removal (an update of tv.news) takes no other tile with it
		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:tv.news")));
		assertEquals("应用02", title(11));
		assertEquals("新闻", title(12));
	}

	@Test
	public void savedOrderStaysWhenASavedAppWasRemovedMeanwhile() throws Exception {
		installApps(2);
		host = new AndroidHost();
		// Marks the first launch as done, so the saved AppListPerference order below is what home
		// loads; it lists tv.gone, which no installed package matches.
		host.app.getSharedPreferences("Setting", 0).edit().putBoolean("firstLaunch", false).commit();
		List<AppInfo> order = new ArrayList<>();
		for (String pkg : List.of("tv.app02", "tv.gone", "tv.app01")) {
			AppInfo a = new AppInfo();
			a.setPackageName(pkg);
			order.add(a);
		}
		DataUtil.saveAppList(host.app, order, "AppListPerference");
		launchHome();
		// tv.gone gets no tile and the other two keep their saved order, with app02 ahead of
		// app01.
		assertEquals("应用02", title(11));
		assertEquals("应用01", title(12));
	}

	/**
	 * Exactly one of the six wallpaper marks may be visible: the one whose 1-based number is mark.
	 */
	private static void assertMarked(Dialog wd, int mark) {
		int[] ids = { R.id.iv_mark_01, R.id.iv_mark_02, R.id.iv_mark_03, R.id.iv_mark_04, R.id.iv_mark_05, R.id.iv_mark_06 };
		for (int i = 0; i < 6; i++) {
			assertEquals(i + 1 == mark ? View.VISIBLE : View.INVISIBLE, wd.findViewById(ids[i]).getVisibility());
		}
	}

	@Test
	public void wallpaperChosenFromTheMenuRepaintsHome() throws Exception {
		installApps(1);
		startHome();
		ok(home.findViewById(R.id.ib_menu));
		MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
		keys(menu, menu.findViewById(R.id.iv_wallpaper_bg), OK);
		WallpaperDialog wd = (WallpaperDialog) ShadowDialog.getLatestDialog();
		host.run(1000);
		GridView gv = wd.findViewById(R.id.gv_wallpaper);
		assertEquals(6, gv.getAdapter().getCount());
		// Six wallpapers, with the fifth marked before any choice is made.
		assertMarked(wd, 5);
		// Two RIGHT presses in the grid and then OK choose the third wallpaper; the choice is
		// saved as wallpaper_mark 3 and home's background becomes wallpaper03.
		keys(wd, gv, RIGHT, RIGHT);
		host.run(200);
		keys(wd, null, OK);
		host.run(200);
		assertMarked(wd, 3);
		assertEquals(3, host.app.getSharedPreferences("Setting", 0).getInt("wallpaper_mark", 0));
		assertEquals(R.drawable.wallpaper03, resId(home.findViewById(R.id.ll_home)));
	}

	@Test
	public void pageShownAtStopIsShownWhenStartedAgain() throws Exception {
		installApps(23);
		startHome();
		host.key(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(2, page());
		// leave(true) destroys HomeActivity as Android does to reclaim memory, so the page can
		// only come back from state saved at stop.
		host.leave(true);
		// Android ends the process; the new one starts with HomeActivity's statics unset
		Field page = HomeActivity.class.getDeclaredField("focusPage");
		page.setAccessible(true);
		page.setInt(null, 0);
		launchHome();
		// Page 2, reached with ten RIGHT presses, must come back after the new launch.
		assertEquals(2, page());
	}

	@Test
	public void connectivityChangeSetsNetIconAndKeepsHomeServiceRunning() throws Exception {
		installApps(1);
		startHome();
		ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
		WifiManager wm = host.app.getSystemService(WifiManager.class);
		wm.setWifiEnabled(true);
		WifiInfo strong = ShadowWifiInfo.newInstance();
		// An RSSI of -40 on a connected Wi-Fi network is expected to give the strongest icon,
		// net_state_04.
		shadowOf(strong).setRssi(-40);
		shadowOf(wm).setConnectionInfo(strong);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		View net = home.findViewById(R.id.iv_net);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(R.drawable.net_state_04, resId(net));

		// With no active network, the icon turns to wifi_disconnect.
		shadowOf(cm).setActiveNetworkInfo(null);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(R.drawable.wifi_disconnect, resId(net));

		// signal changes ask for HomeService only while it isn't running
		long asks = homeServiceAsks();
		broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertEquals(asks, homeServiceAsks());
		// With HomeService.isRunning cleared, the same signal broadcast must lead the app to ask
		// for HomeService again.
		HomeService.isRunning = false;
		broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertTrue(homeServiceAsks() > asks);
	}

	@Test
	public void screenOffAfterHomeStoppedAsksForHomeService() throws Exception {
		installApps(1);
		startHome();
		// launcherFlag stays false while home is in front.
		assertFalse(LauncherService.launcherFlag);
		// leave(false) stops HomeActivity without destroying it; run(300) lets the host create the
		// LauncherService that HomeActivity starts as it stops.
		host.leave(false);
		host.run(300);
		long asks = homeServiceAsks();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// SCREEN_OFF while home is stopped sets launcherFlag and asks for HomeService exactly
		// once.
		assertTrue(LauncherService.launcherFlag);
		assertEquals(asks + 1, homeServiceAsks());
	}
}
