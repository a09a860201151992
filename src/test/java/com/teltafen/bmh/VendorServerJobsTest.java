/*
 * Tests for the app's jobs that go through VendorServer, which serves files from a
 * TemporaryFolder. The jobs covered are recommended apps, update checks, weather, APK downloads
 * and the welcome image. up() resets the app's statics and starts the server, retrying while the
 * port is busy; down() stops it. Each test first writes the JSON records and PNG or APK files it
 * needs, then home() launches the app so its requests find them.
 */
package com.teltafen.bmh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.net.DownLoadService;
import com.teltafen.bmh.net.DownloadThread;
import com.teltafen.bmh.net.WeatherHelper;
import com.teltafen.bmh.ui.DeskSettingDialog;
import com.teltafen.bmh.ui.HomeActivity;
import com.teltafen.bmh.ui.UpdateDialog;
import com.teltafen.bmh.util.DataUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import vendorstub.VendorServer;

/** The jobs that go through the vendor server stand-in, on a data folder written here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VendorServerJobsTest {
	/**
	 * URLs under this prefix resolve to files written under files/ in the data folder, for example
	 * files/welcome.png.
	 */
	private static final String FILES = "http://tv.vendor.example/files/";
	/**
	 * The MIME type the install intent carries; with() matches it against each intent's type.
	 */
	private static final String APK = "application/vnd.android.package-archive";
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private VendorServer server;
	private AndroidHost host;

	@Before
	public void up() throws Exception {
		HomeActivity.isRunning = false; // the sandbox keeps the app's statics from earlier tests
		// threadList is static, so it is cleared here. This keeps indexes 1 and 2 in the install
		// test pointing at that test's own downloads.
		DownLoadService.threadList.clear();
		server = new VendorServer(data.getRoot());
		for (int i = 0; ; i++) { // another run's stand-in may hold port 80 a moment
			try {
				server.start();
				return;
			} catch (BindException e) {
				// After 51 failed attempts, about 10 s of 200 ms waits, the bind error is rethrown
				// and the test fails.
				if (i == 50) throw e;
			}
			Thread.sleep(200);
		}
	}

	@After
	public void down() {
		server.stop();
	}

	/** A file in the data folder: bytes, or JSON written with ' for " (UTF-8). */
	private void write(String name, Object content) throws Exception {
		File f = new File(data.getRoot(), name);
		// Creates parent folders for names such as files/x.png.
		f.getParentFile().mkdirs();
		String json = content.toString().replace('\'', '"');
		// Byte arrays are written unchanged; anything else is written as its toString with '
		// turned into ", as UTF-8.
		Files.write(f.toPath(), content instanceof byte[] ? (byte[]) content : json.getBytes(StandardCharsets.UTF_8));
	}

	/** A 40x30 PNG of one colour, served under files/. */
	private void png(String name, int argb) throws Exception {
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so pixel() reads back exactly the argb given here.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		write("files/" + name, out.toByteArray());
	}

	/**
	 * The product record the update check reads. A version_code of 1 equals the manifest's, so no
	 * update is offered, and 2 or more opens UpdateDialog. launcher_url is saved as welcomeUrl.
	 */
	private void product(int code, String name, String launcher) throws Exception {
		write("product-com.teltafen.bmh.json", "{'package':'com.teltafen.bmh','version_code':" + code
				+ ",'version_name':'" + name + "','apk_url':'" + FILES + "bmh.apk','icon_url':'','launcher_url':'"
				+ launcher + "'}");
	}

	private static String app(String title, String pkg) {
		// One data_list entry; its icon and APK URLs are FILES plus the package, with .png or
		// .apk.
		return "{'title':'" + title + "','package':'" + pkg + "','icon_url':'" + FILES + pkg
				+ ".png','download_url':'" + FILES + pkg + ".apk'}";
	}

	private HomeActivity home() {
		// Stores the host in the field so the test can keep running the looper and read
		// startedActivities afterwards.
		host = new AndroidHost();
		host.launch();
		HomeActivity home = host.runUntil(HomeActivity.class, 20000);
		// The extra 1000 after home resumes gives the network jobs time to finish.
		host.run(1000);
		return home;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static int pixel(Drawable d) {
		assertTrue(String.valueOf(d), d instanceof BitmapDrawable);
		// (5,5) lies inside the 40x30 bitmap. A drawable that is not a bitmap fails with its
		// toString as the message.
		return ((BitmapDrawable) d).getBitmap().getPixel(5, 5);
	}

	@Test
	public void recommendedAppsLeaveOutInstalledAndDroppedOnesAndShowFaded() throws Exception {
		AndroidHost.installApp("com.example.video", "视频");
		// Marks com.example.dropped as removed by the user, so the recommended list must skip it.
		// Video is skipped because it is installed.
		DataUtil.saveDeleteList(RuntimeEnvironment.getApplication(), "com.example.dropped", "RemmandDeleteList");
		product(1, "1.0", "");
		write("subject-bmh_ad.json", "{'data_list':[" + app("视频", "com.example.video") + ","
				+ app("不要", "com.example.dropped") + "," + app("电视播放器", "com.example.tvplayer") + "]}");
		png("com.example.tvplayer.png", 0xff3366cc);

		HomeActivity home = home();

		List<AppInfo> kept = DataUtil.readAppList(home, "AppListRemmand");
		assertEquals(1, kept.size());
		assertEquals("com.example.tvplayer", kept.get(0).getPackageName());
		View tile = home.findViewById(R.id.vp_app_list).findViewWithTag("com.example.tvplayer");
		TextView title = tile.findViewById(R.id.tv_app_title);
		assertEquals("电视播放器", title.getText().toString());
		// A recommended app that is not installed shows faded: title colour 0x50ffffff and icon
		// alpha 100.
		assertEquals(0x50ffffff, title.getCurrentTextColor());
		Drawable icon = tile.findViewById(R.id.iv_app_icon).getBackground();
		assertEquals(0xff3366cc, pixel(icon));
		assertEquals(100, icon.getAlpha());
		// the same version_code as the manifest's: no update offered
		assertFalse(getLatestDialog() instanceof UpdateDialog);
	}

	@Test
	public void newerVersionAtStartOpensUpdateDialogAndSavesTheWelcomeImage() throws Exception {
		// Version 2 is newer than the manifest's, so the start check opens UpdateDialog.
		// launcher_url is saved as welcomeUrl.
		product(2, "1.1", FILES + "welcome.png");

		HomeActivity home = home();

		Dialog d = getLatestDialog();
		assertTrue(d instanceof UpdateDialog);
		assertTrue(d.isShowing());
		assertEquals("版本更新", text(d, R.id.tv_title));
		assertEquals("盒子桌面 1.1", text(d, R.id.tv_version_new));
		assertEquals(FILES + "welcome.png", home.getSharedPreferences("Setting", 0).getString("welcomeUrl", ""));
	}

	@Test
	public void deskSettingsCheckUpdate() throws Exception {
		// Menu, then the desk background item, opens DeskSettingDialog.
		home().findViewById(R.id.ib_menu).performClick();
		host.run(200);
		getLatestDialog().findViewById(R.id.iv_desk_bg).performClick();
		host.run(200);
		Dialog desk = getLatestDialog();
		assertTrue(desk instanceof DeskSettingDialog);

		// no product record: 404
		desk.findViewById(R.id.iv_check_update_bg).performClick();
		host.run(1000);
		// Each result appears in the dialog's own tv_toast view.
		assertEquals("网络异常！！！", text(desk, R.id.tv_toast));

		product(1, "1.0", "");
		desk.findViewById(R.id.iv_check_update_bg).performClick();
		host.run(1000);
		assertEquals("暂未发现新版本！！！", text(desk, R.id.tv_toast));

		product(3, "2.0", "");
		desk.findViewById(R.id.iv_check_update_bg).performClick();
		desk.findViewById(R.id.iv_check_update_bg).performClick(); // twice: both checks find it
		host.run(1000);
		Dialog update = getLatestDialog();
		assertTrue(update instanceof UpdateDialog);
		assertEquals("版本更新", text(update, R.id.tv_title));
		assertEquals("盒子桌面 2.0", text(update, R.id.tv_version_new));
		// Offering the update closes the desk settings dialog.
		assertFalse(desk.isShowing());
	}

	@Test
	public void weatherIsSavedFormattedAndTheHomeIconFollowsIt() throws Exception {
		write("weather.json", "{'weather':'小雨','tem':'5-12'}");
		HomeActivity home = home();
		// "5-12" is saved as "5℃-12℃".
		assertEquals("5℃-12℃", home.getSharedPreferences("Setting", 0).getString("weather_Temp", null));
		View icon = home.findViewById(R.id.iv_weather);
		assertEquals(R.drawable.rain_s, shadowOf(icon.getBackground()).getCreatedFromResId());

		write("weather.json", "{'weather':'晴','tem':'-3-2'}");
		// Clears earlier broadcasts, so only the restarted service's WEATHER_CHANGE is checked.
		shadowOf(host.app).clearBroadcastIntents();
		host.app.startService(new Intent(host.app, WeatherHelper.class));
		host.run(1500);
		assertFalse(with(shadowOf(host.app).getBroadcastIntents(), "com.teltafen.bmh.WEATHER_CHANGE").isEmpty());
		// The same icon view changes its background when the weather changes, so no new home is
		// needed.
		assertEquals(R.drawable.sunny, shadowOf(icon.getBackground()).getCreatedFromResId());
	}

	@Test
	public void installFromRecommendedTileDownloadsTheApkAndAsksAndroidToInstallIt() throws Exception {
		product(1, "1.0", "");
		write("subject-bmh_ad.json", "{'data_list':[" + app("电视播放器", "com.example.tvplayer") + "]}");
		// 8 MiB of seeded random bytes, large enough that a download takes many looper steps and
		// can be stopped partway.
		byte[] apk = new byte[8 << 20];
		new Random(3).nextBytes(apk);
		write("files/com.example.tvplayer.apk", apk);
		View tile = home().findViewById(R.id.vp_app_list).findViewWithTag("com.example.tvplayer");
		tile.performClick();
		host.run(200);
		Dialog d = getLatestDialog();
		assertEquals("推荐应用", text(d, R.id.tv_title));
		assertEquals("电视播放器", text(d, R.id.tv_version_new));
		ProgressBar pb = d.findViewById(R.id.pb_download);

		d.findViewById(R.id.bt_upgrade).performClick();
		int progress = 0;
		long end = System.currentTimeMillis() + 15000;
		// Runs until the dialog has closed and an install intent has started, for at most 15 s,
		// keeping the highest progress seen.
		while ((d.isShowing() || with(host.startedActivities, APK).isEmpty()) && System.currentTimeMillis() < end) {
			host.run(100);
			progress = Math.max(progress, pb.getProgress());
		}
		assertEquals(100, progress);
		assertFalse(d.isShowing());
		List<Intent> installs = with(host.startedActivities, APK);
		assertEquals(1, installs.size());
		File saved = new File(host.app.getFilesDir(), "com.example.tvplayer.apk");
		assertEquals(Intent.ACTION_VIEW, installs.get(0).getAction());
		// The install intent points to the file saved in the app's files folder, and that file
		// must equal the served bytes.
		assertEquals(Uri.fromFile(saved), installs.get(0).getData());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

		// again, and a second press while it downloads aborts: no install, the file left short
		tile.performClick();
		host.run(200);
		Dialog again = getLatestDialog();
		again.findViewById(R.id.bt_upgrade).performClick();
		host.run(100); // the service starts the download thread
		// Index 1 is this second download, because up() emptied threadList.
		DownloadThread thread = DownLoadService.threadList.get(1).getChildThread();
		while (thread.isAlive() && thread.getDownLength() == 0) Thread.yield(); // it has said it started
		// Idling without advancing time lets the dialog see the running download, so the next
		// press stops it.
		shadowOf(Looper.getMainLooper()).idle(); // the dialog finds the running download
		again.findViewById(R.id.bt_upgrade).performClick();
		thread.join(10000);
		host.run(200);
		assertFalse(again.isShowing());
		assertEquals(1, with(host.startedActivities, APK).size());
		// A file shorter than the APK shows the download stopped before the end.
		assertTrue(saved.length() < apk.length);

		// a second press before the download has said it started aborts it too
		tile.performClick();
		host.run(200);
		Dialog third = getLatestDialog();
		third.findViewById(R.id.bt_upgrade).performClick();
		host.run(100); // the service starts the download thread
		// The second press comes right after the service starts the thread, before the download
		// reports any length.
		third.findViewById(R.id.bt_upgrade).performClick();
		assertFalse(third.isShowing());
		// The thread must end before host.run, so any install it would start would be counted.
		DownLoadService.threadList.get(2).getChildThread().join(10000);
		host.run(200);
		assertEquals(1, with(host.startedActivities, APK).size());
	}

	@Test
	public void savedWelcomeImageIsTheSplashBackground() throws Exception {
		png("welcome.png", 0xffcc3300);
		host = new AndroidHost();
		// welcomeUrl is saved before launch, so the splash loads it at once without waiting for a
		// product check.
		host.app.getSharedPreferences("Setting", 0).edit().putString("welcomeUrl", FILES + "welcome.png").commit();
		host.launch();
		View screen = host.current().findViewById(R.id.ll_screen);
		long end = System.currentTimeMillis() + 10000;
		while (!(screen.getBackground() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle(); // the splash's own delay does not pass
		}
		assertTrue(host.current() instanceof SplashActivity);
		assertEquals(0xffcc3300, pixel(screen.getBackground()));
	}

	/** The intents of that action or type. */
	private static List<Intent> with(List<Intent> intents, String actionOrType) {
		List<Intent> out = new ArrayList<>();
		for (Intent i : intents) {
			if (actionOrType.equals(i.getAction()) || actionOrType.equals(i.getType())) out.add(i);
		}
		return out;
	}
}
