package com.teltafen.bmh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ViewAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part around the app in Robolectric: installs user apps, runs the main looper
 * while the app's own threads work, and creates each of the app's activities and services that the
 * app asks to start. Intents for other apps are only recorded.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> startedActivities = new ArrayList<>();
	public final List<Intent> startedServices = new ArrayList<>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * One controller per activity class, in the order first started. A finished one is replaced at
	 * its next start, not reused.
	 */
	private final Map<Class<?>, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
	private ActivityController<? extends Activity> current;
	/**
	 * The activity that leave paused and stopped; backFromOtherApp restarts it, so leave must come
	 * first.
	 */
	private ActivityController<? extends Activity> covered;
	private final ShadowApplication shadowApp = shadowOf(app);
	private File screens;

	/**
	 * Android's own ViewAnimator (robolectric.properties names it for every test): Robolectric's
	 * keeps a shown child of its own that TextSwitcher.setText and ImageSwitcher never read.
	 */
	@Implements(ViewAnimator.class)
	public static class AndroidViewAnimator extends ShadowViewGroup {
	}

	/** Services created by the hosts of earlier tests in this JVM, still running with their timers. */
	private static final List<ServiceController<? extends Service>> alive = new ArrayList<>();

	/**
	 * A new test is a new process: the services earlier tests left running end. A TV box has no
	 * touch screen: views take focus from the remote's D-pad.
	 */
	public AndroidHost() {
		// A failed destroy is ignored so that one stale service cannot stop the rest from ending.
		for (ServiceController<? extends Service> sc : alive) {
			try {
				sc.destroy();
			} catch (RuntimeException e) {
				// its receivers went with the earlier test's application
			}
		}
		alive.clear();
		// Out of touch mode, requestFocus works on every focusable view, not only those focusable
		// in touch mode.
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
		// Robolectric registers the manifest's receivers with their actions only; Android also
		// matches their <data> (PACKAGE_ADDED's "package:" scheme), so the host adds it.
		for (ShadowApplication.Wrapper w : shadowApp.getRegisteredReceivers()) {
			ComponentName cn = new ComponentName(app, w.broadcastReceiver.getClass());
			for (IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(cn)) {
				for (int i = 0; i < f.countDataSchemes(); i++) {
					w.intentFilter.addDataScheme(f.getDataScheme(i));
				}
			}
		}
	}

	/** Installs a user app with a launcher activity, as the package manager would list it. */
	public static void installApp(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes a PNG of each activity window it reaches, and of dialogs shown, to this folder. */
	public AndroidHost screens(File folder) {
		folder.mkdirs();
		screens = folder;
		return this;
	}

	/** Starts the activity that the launcher intent resolves to. */
	public void launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent);
	}

	/**
	 * Order as on a device: the old activity pauses before the new one is created or resumed, and
	 * stops or is destroyed only after the new one is in front. An intent for the activity already
	 * in front, not finishing, changes nothing.
	 */
	public void start(Intent intent) {
		Class<?> cls = appClass(intent);
		ActivityController<? extends Activity> next = activities.get(cls);
		if (current != null && current != next) {
			screenshot(current.get());
			current.pause();
		}
		if (next == null || next.get().isFinishing()) {
			// setup takes the new instance through create, start and resume.
			next = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
			activities.put(cls, next);
		} else if (next != current) {
			// A stopped instance gets the intent first, then onRestart, onStart and onResume.
			next.newIntent(intent).restart().resume();
		}
		if (current != null && current != next) {
			if (current.get().isFinishing()) {
				current.destroy();
			} else {
				current.stop();
			}
		}
		current = next;
	}

	/**
	 * Another app's window comes over the app, as Android brings it to the front: the activity in
	 * front pauses and stops; with reclaim, Android then destroys it to free memory.
	 */
	public void leave(boolean reclaim) {
		screenshot(current.get());
		syncFocus();
		// pause and stop return the same controller, so covered is the one just stopped.
		covered = current.pause().stop();
		if (reclaim) {
			current.destroy();
			// Drops the entry mapping to it, so the next start of that class builds a new
			// instance.
			activities.values().remove(current);
		}
		current = null;
	}

	/** Back from the other app: the covered activity starts again, and resumes unless it finished. */
	public void backFromOtherApp() {
		current = covered.restart();
		if (!current.get().isFinishing()) {
			current.resume();
		}
	}

	/** Remote keys on the activity in front: see key(Window.Callback, Window, int...). */
	public void key(int... codes) {
		key(current(), current().getWindow(), codes);
	}

	/** Remote keys on a dialog: see key(Window.Callback, Window, int...). */
	public void key(Dialog dialog, int... codes) {
		key(dialog, dialog.getWindow(), codes);
	}

	/**
	 * Remote keys, each pressed (down, up) on the window; a D-pad key that no view handles moves
	 * the focus, as the window's input stage does on a device. Then the looper runs.
	 */
	private void key(Window.Callback target, Window window, int... codes) {
		for (int code : codes) {
			syncFocus();
			// false means no view handled the key; only then does the focus move by hand.
			if (!target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
				int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
						: code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
				View focused = window.getDecorView().findFocus();
				// Keys other than the four D-pad arrows give 0 and move nothing.
				View next = dir == 0 || focused == null ? null : focused.focusSearch(dir);
				if (next != null) {
					next.requestFocus(dir);
				}
			}
			// Focus may have moved on the down key; the up key must see it.
			syncFocus();
			target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			// Work the key posted runs before the next key is pressed.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Robolectric's Activity.getCurrentFocus answers only what was set on it; a device answers the window's focused view. */
	private void syncFocus() {
		if (current() != null) {
			shadowOf(current()).setCurrentFocus(current().getWindow().getDecorView().findFocus());
		}
	}

	/** The activity in front. */
	public Activity current() {
		return current == null ? null : current.get();
	}

	/** Runs the looper and starts what the app asks for until an activity of cls is in front. */
	public <T extends Activity> T runUntil(Class<T> cls, long timeoutMs) {
		// Timeout in wall-clock time. Each step sleeps at least 20 ms, so 20000 ms allows at most
		// about 1000 steps.
		long end = System.currentTimeMillis() + timeoutMs;
		// A finishing activity in front does not count as reached.
		while (!(cls.isInstance(current()) && !current().isFinishing())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached: " + cls.getSimpleName() + ", in front: " + current());
			}
			step(100);
		}
		return cls.cast(current());
	}

	/** Runs the looper for ms of device time, with the app's threads given real time too. */
	public void run(long ms) {
		// Rounds up to 100 ms steps: run(150) gives 200 ms of device time, and run(0) gives none.
		for (long t = 0; t < ms; t += 100) {
			step(100);
		}
	}

	private void step(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			// Real time for the app's own threads, which the looper clock does not advance.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		Intent intent;
		// Queued starts, then stops, then activities. A service started and stopped in one step is
		// created and then destroyed.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			startedServices.add(intent);
			Class<?> cls = appClass(intent);
			if (cls != null) {
				ServiceController<? extends Service> sc = services.get(cls);
				if (sc == null) {
					// Created once per class; later start commands reach the same instance, always
					// with flags 0 and start id 1.
					sc = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
					services.put(cls, sc);
					// Recorded so that the next host ends it.
					alive.add(sc);
				}
				sc.withIntent(intent).startCommand(0, 1);
			}
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> sc = services.remove(appClass(intent));
			if (sc != null) {
				alive.remove(sc);
				sc.destroy();
			}
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			startedActivities.add(intent);
			// Other apps' activities are only recorded.
			if (appClass(intent) != null) {
				start(intent);
			}
		}
	}

	private Class<?> appClass(Intent intent) {
		ComponentName cn = intent.getComponent();
		// Implicit intents and other packages' components give null.
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			return null;
		}
		try {
			return Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** PNGs of the activity in front and of each dialog showing. */
	public void screenshots() {
		screenshot(current());
		int n = 0;
		for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				write(d.getWindow().getDecorView(), "dialog" + (++n) + "-" + d.getClass().getSimpleName());
			}
		}
	}

	private void screenshot(Activity activity) {
		if (activity != null) {
			write(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		}
	}

	private void write(View view, String name) {
		// Nothing is written without a folder, or for a view not laid out: a zero-size bitmap
		// cannot be created.
		if (screens == null || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bm));
		// Named by class, so a later shot of the same activity overwrites the earlier one.
		try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
