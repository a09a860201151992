/*
 * Robolectric tests for the running-apps strip RuningDialog: which running processes become tiles,
 * how the memory ring is drawn, what the clear button kills and how choosing a tile opens that
 * app. device() resets the app's static flags, installs two user apps, and gives the shadow
 * ActivityManager four processes and 400 of 1000 memory free. Each test then reaches the dialog
 * through AndroidHost. KillingActivityManager lets the clear path change the process list and free
 * memory that the dialog reads afterwards. Drawn turns the ring's canvas calls into strings that
 * can be compared.
 */
package com.teltafen.bmh;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltafen.bmh.ui.HomeActivity;
import com.teltafen.bmh.ui.JumpActivity;
import com.teltafen.bmh.ui.RuningDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The running-apps strip (RuningDialog): list, memory ring, clear, opening a running app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningAppsTest.KillingActivityManager.class)
public class RunningAppsTest {
	/** Android's killBackgroundProcesses: cached processes of the package die and free their memory. */
	@Implements(ActivityManager.class)
	public static class KillingActivityManager extends ShadowActivityManager {
		/**
		 * Packages passed to killBackgroundProcesses, in call order; device() clears it so each
		 * test starts with an empty list.
		 */
		static final List<String> killed = new ArrayList<>();

		@Implementation
		protected void killBackgroundProcesses(String pkg) {
			// Recorded before anything is removed, so a package is listed even when none of its
			// processes die.
			killed.add(pkg);
			MemoryInfo mi = new MemoryInfo();
			// Starts from the memory figures already set, so each freed process adds to the
			// current free amount rather than replacing it.
			getMemoryInfo(mi);
			List<RunningAppProcessInfo> left = new ArrayList<>();
			for (RunningAppProcessInfo p : getRunningAppProcesses()) {
				// A process dies only if it lists the package and its importance is cached or
				// higher (a higher number means less important); each one adds 100 to availMem.
				// With device()'s list, video is cached and dies (400 to 500 free), while music, a
				// foreground service, stays.
				if (Arrays.asList(p.pkgList).contains(pkg) && p.importance >= IMPORTANCE_CACHED) {
					mi.availMem += 100;
				} else {
					left.add(p);
				}
			}
			// Writes back both lists, so later getRunningAppProcesses and getMemoryInfo calls see
			// the result of the kill.
			setProcesses(left);
			setMemoryInfo(mi);
		}
	}

	private AndroidHost host;
	/**
	 * A distinct drawable, so assertSame can prove the tile shows exactly the icon the package
	 * manager returns for video.
	 */
	private final Drawable videoIcon = new ColorDrawable(0xff0000ff);

	@Before
	public void device() {
		// a fresh process: the app's static flags as they start
		HomeActivity.isShowing = false;
		HomeActivity.isRunning = false;
		JumpActivity.onBack = false;
		KillingActivityManager.killed.clear();
		// These labels are the tile titles the tests expect; video and music have launcher
		// activities, and systemui is never installed.
		AndroidHost.installApp("com.example.video", "视频");
		AndroidHost.installApp("com.example.music", "音乐");
		host = new AndroidHost();
		// Only video gets an icon here.
		shadowOf(host.app.getPackageManager()).setApplicationIcon("com.example.video", videoIcon);
		// The order is this app (foreground), video (cached), systemui (cached) and music
		// (foreground service); the strip should show video then music.
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				process(host.app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
				process("com.example.video", IMPORTANCE_CACHED),
				process("com.android.systemui", IMPORTANCE_CACHED), // no launcher activity
				process("com.example.music", IMPORTANCE_FOREGROUND_SERVICE)));
		// 400 free of 1000 gives 60% in use. The ring draws this figure, and the clear test counts
		// down from it.
		MemoryInfo mi = new MemoryInfo();
		mi.totalMem = 1000;
		mi.availMem = 400;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
	}

	private static RunningAppProcessInfo process(String pkg, int importance) {
		// pkgList holds just pkg, which is what KillingActivityManager matches against; the pid is
		// simply the package name's length.
		RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, pkg.length(), new String[] { pkg });
		p.importance = importance;
		return p;
	}

	/** Draws the ring and records what it drew. */
	static class Drawn extends Canvas {
		/**
		 * One entry per circle, arc or text drawn, in draw order. text keeps the last string
		 * drawn, which is the ring's percentage.
		 */
		final List<String> calls = new ArrayList<>();
		String text;

		Drawn(View v) {
			// Drawing happens in the constructor, so a new Drawn is a fresh snapshot of the view's
			// current state.
			v.draw(this);
		}

		@Override
		public void drawCircle(float cx, float cy, float r, Paint p) {
			// The colour is printed as 8 hex digits and the stroke width is rounded, so an
			// assertion can compare plain strings.
			calls.add(String.format("circle %08x %s %.0f", p.getColor(), p.getStyle(), p.getStrokeWidth()));
		}

		@Override
		public void drawArc(RectF oval, float start, float sweep, boolean center, Paint p) {
			// For 60% in use, the arc starts at -90 (the top) and sweeps 0.6 × 360 = 216.
			calls.add(String.format("arc %08x %s %.0f from %.0f sweep %.0f", p.getColor(), p.getStyle(), p.getStrokeWidth(), start, sweep));
		}

		@Override
		public void drawText(String t, float x, float y, Paint p) {
			text = t;
			// The text size is rounded, so 24sp appears as 24.
			calls.add(String.format("text %s %08x %.0f", t, p.getColor(), p.getTextSize()));
		}
	}

	/**
	 * Waits up to 20000 for HomeActivity, clicks its running button, then gives the dialog 100 to
	 * appear before taking the latest dialog.
	 */
	private RuningDialog openFromHome() {
		host.launch();
		HomeActivity home = host.runUntil(HomeActivity.class, 20000);
		home.findViewById(R.id.ib_running).performClick();
		host.run(100);
		return (RuningDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads tile titles in the order of ll_history's children, so the assertions also check order.
	 */
	private static List<String> titles(RuningDialog d) {
		LinearLayout list = d.findViewById(R.id.ll_history);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_app_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void stripListsRunningUserAppsAndRingDrawsMemoryInUse() {
		RuningDialog d = openFromHome();
		assertTrue(d.isShowing());
		assertEquals(Arrays.asList("视频", "音乐"), titles(d)); // not this app, nor one without a launcher activity
		LinearLayout list = d.findViewById(R.id.ll_history);
		// The first tile is video; its icon view must show the same drawable object set in
		// device().
		assertSame(videoIcon, list.getChildAt(0).findViewById(R.id.iv_app_icon).getBackground());
		// 40% free: 60% in use, drawn with history_main's colours, 8dp ring and 24sp text
		assertEquals(Arrays.asList("circle 40ffffff STROKE 8", "arc ff00e676 STROKE 8 from -90 sweep 216", "text 60% ffffffff 24"),
				new Drawn(d.findViewById(R.id.rpb_clear)).calls);
	}

	@Test
	public void clearKillsListedAppsAndRingCountsDownAndBack() throws Exception {
		host.launch();
		HomeActivity home = host.runUntil(HomeActivity.class, 20000);
		// Here the menu key opens the strip from home, instead of the running button used in
		// openFromHome.
		host.key(KeyEvent.KEYCODE_MENU);
		host.run(100);
		RuningDialog d = (RuningDialog) ShadowDialog.getLatestDialog();
		LinearLayout list = d.findViewById(R.id.ll_history);
		View rpb = d.findViewById(R.id.rpb_clear);
		press(d, KeyEvent.KEYCODE_DPAD_CENTER); // the clear button has the focus

		// Only the listed apps are killed, in tile order; this app and systemui are never passed.
		assertEquals(Arrays.asList("com.example.video", "com.example.music"), KillingActivityManager.killed);
		List<Integer> ring = new ArrayList<>();
		// A wall-clock limit of 10 s, checked on each pass, so a ring that never ends fails the
		// test instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		// until the list is read again after the ring's way down and up
		while (!ring.contains(0) || list.getChildCount() > 0 && list.getChildAt(0).getVisibility() != View.VISIBLE) {
			assertTrue("ring " + ring, System.currentTimeMillis() < end);
			// The main looper runs one task at a time, so each intermediate ring value can be
			// sampled. When it is idle, a short sleep gives background work time to post more.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				// The ring is redrawn after each task and its text, for example "59%", is parsed
				// to 59.
				int percent = Integer.parseInt(new Drawn(rpb).text.replace("%", ""));
				// Only changes are recorded, so tasks that leave the ring unchanged add nothing.
				if (ring.isEmpty() || ring.get(ring.size() - 1) != percent) {
					ring.add(percent);
					// When the ring reaches 0, every tile must be hidden, before the list is read
					// again.
					if (percent == 0) {
						for (int i = 0; i < list.getChildCount(); i++) {
							assertEquals(View.INVISIBLE, list.getChildAt(i).getVisibility());
						}
					}
				}
			} else {
				Thread.sleep(2);
			}
		}
		List<Integer> expected = new ArrayList<>();
		// p runs from 59 down to -50, so Math.abs gives 59…1, 0, then 1…50: 110 values. The final
		// 50 comes from video's 100 freed (500 of 1000 free).
		for (int p = 59; p > -51; p--) {
			expected.add(Math.abs(p)); // 59..0, then up to 50: 50% in use after the clear
		}
		assertEquals(expected, ring);
		assertEquals(Arrays.asList("音乐"), titles(d)); // its foreground service outlives the kill
	}

	/** OK without running the looper, so the ring's steps can be read one task at a time. */
	private static void press(Window.Callback target, int code) {
		// Sent straight to the window callback, which does not run the looper, unlike host.key.
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void tileWhileHomeShowsIsLaunchedByHome() {
		RuningDialog d = openFromHome();
		// Right moves focus from the clear button to the first tile (video), and centre opens it.
		host.key(d, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(200);

		assertFalse(d.isShowing());
		// The dialog tells the running home through the LAUNCHER_APP broadcast, which must be the
		// last one sent.
		assertEquals("com.teltafen.bmh.LAUNCHER_APP", last(shadowOf(host.app).getBroadcastIntents()).getAction());
		assertEquals("com.example.video", last(host.startedActivities).getComponent().getPackageName());
		// With home showing, no start in this test goes through JumpActivity.
		assertFalse(host.startedActivities.stream().anyMatch(i -> i.getComponent().getClassName().equals(JumpActivity.class.getName())));
	}

	@Test
	public void tileWhileHomeIsNotShowingGoesThroughJumpActivity() {
		List<String> jumpStages = new ArrayList<>();
		// A dynamic proxy stands for every lifecycle callback and records only the method names
		// whose activity argument is a JumpActivity. Returning null suits these void methods.
		host.app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, args) -> {
					// The args null check guards callbacks invoked with no arguments.
					if (args != null && args[0] instanceof JumpActivity) jumpStages.add(m.getName());
					return null;
				}));
		// no home yet: back from the app, the splash opens
		openTileAndComeBack();
		// Android's start work ran at the launch and at the return
		assertEquals(2, Collections.frequency(jumpStages, "onActivityStarted"));
		assertTrue(host.current() instanceof SplashActivity);
		// home runs behind another app: back from the app, home opens
		host.runUntil(HomeActivity.class, 20000);
		host.leave(false);
		openTileAndComeBack();
		host.runUntil(HomeActivity.class, 1000);
	}

	private void openTileAndComeBack() {
		// Built on the application context, not an activity, so no home window is involved.
		RuningDialog d = new RuningDialog(host.app, R.style.historyActivityTheme); // as the HOME overlay opens it
		d.show();
		((LinearLayout) d.findViewById(R.id.ll_history)).getChildAt(1).performClick();
		// Child 1 is music, since the strip lists video then music.
		JumpActivity jump = host.runUntil(JumpActivity.class, 1000);
		// JumpActivity receives the chosen package in the jumpPackage extra, and the app it starts
		// is that same package.
		assertEquals("com.example.music", jump.getIntent().getStringExtra("jumpPackage"));
		assertEquals("com.example.music", last(host.startedActivities).getComponent().getPackageName());
		// Leaving to the other app and then coming back must finish JumpActivity.
		host.leave(false);
		host.backFromOtherApp();
		assertTrue(jump.isFinishing());
		host.run(100);
	}

	private static <T> T last(List<T> list) {
		// Throws IndexOutOfBoundsException on an empty list, which fails the calling assertion.
		return list.get(list.size() - 1);
	}
}
