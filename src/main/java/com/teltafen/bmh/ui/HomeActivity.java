/*
 * Drives a launcher home screen that shows installed and recommended apps as a paged grid of
 * two-row, five-column tiles, and lets D-pad keys launch, reorder or remove them. The app list is
 * built from the saved order plus the installed packages. Recommended entries are kept at its head
 * and counted by remmandListSize, and loadAppList turns the list into ViewPager pages whose tile
 * IDs encode each entry's list index. The static CURSOR_STATE switches tile clicks and keys
 * between launching (0), sorting (1) and uninstalling (2), and the back key, onPause and the home
 * button set it back to 0. Broadcast receivers rebuild the list after installs, removals and
 * remote requests, while two timers post clock and weather updates through a Handler.
 */
package com.teltafen.bmh.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.teltafen.bmh.R;
import com.teltafen.bmh.adapter.ViewPagerAdapter;
import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.entity.ClockTime;
import com.teltafen.bmh.entity.MyPreferences;
import com.teltafen.bmh.entity.WeatherInfo;
import com.teltafen.bmh.net.AsyncImageLoader;
import com.teltafen.bmh.net.DownloadThread;
import com.teltafen.bmh.net.WeatherHelper;
import com.teltafen.bmh.util.CommonUtil;
import com.teltafen.bmh.util.DataUtil;
import com.teltafen.bmh.util.LauncherService;
import com.teltafen.bmh.util.SleepReceiver;
import com.teltafen.bmh.util.WifiBroadcastReceiver;
import com.teltafen.bmh.util.WifiHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * HOME主程序
 */
public class HomeActivity extends Activity
{
    private PackageManager packageManager = null;

    private ViewPager vp_app_list;

    private int height;

    private int width;

    private ImageButton ib_sort;

    private ImageButton ib_uninstall;

    /**
     * Marker drawn over the tile picked up in sort mode; VISIBLE means a tile is locked and D-pad
     * keys move it, INVISIBLE means no tile is locked.
     */
    private ImageView iv_sort_locked;

    private ImageButton ib_home;

    private ImageView iv_menu;

    private ImageButton ib_menu;

    private ImageButton ib_running;

    private ImageView iv_running;

    /**
     * Holds one dot per page, rebuilt by setfocusPage.
     */
    private LinearLayout ll_page_num;

    private TextView tv_clock;

    private TextView tv_date;

    private ImageView iv_net;

    private ImageView iv_weather;

    /**
     * Alternates weather detail and temperature text; its TextViews come from the factory set in
     * getLayout.
     */
    private TextSwitcher ts_weather;

    private AnimationSet mAnimationSet;

    /**
     * Updates iv_net on connectivity and Wi-Fi broadcasts; registered in registerReceiver and
     * unregistered in onDestroy.
     */
    private WifiBroadcastReceiver wbr;

    /**
     * Image loader that caches to files under the app cache directory; showDeleteDialog uses it
     * for the recommendation icon.
     */
    private AsyncImageLoader loader;

    /**
     * Custom actions handled by homeChangeBroadcastReceiver; they must match the action strings
     * the senders use.
     */
    private static final String ACTION_WEATHER_CHANGE = "com.teltafen.bmh.WEATHER_CHANGE";

    /**
     * Page-change action, public and handled by synchronismBroadcastReceiver.
     */
    public static final String ACTION_PAGE_CHANGE = "com.teltafen.bmh.PAGE_CHANGE";

    private static final String ACTION_WALLPAPER_CHANGE = "com.teltafen.bmh.WALLPAPER_CHANGE";

    private static final String ACTION_REMMANDLIST_DELETE = "com.teltafen.bmh.REMMANDLIST_DELETE";

    private static final String ACTION_LAUNCHER_APP = "com.teltafen.bmh.LAUNCHER_APP";

    /**
     * Clock refresh period: 1 × 60000 ms, one minute between ticks after the first immediate one.
     */
    private static final int CLOCK_PERIOD = 1 * 60000;

    /**
     * Message codes handled by mHandler: 0 refreshes the clock, 3 rotates the weather text.
     */
    private static final int CLOCK_TIME_CHANGE = 0;

    private static final int WEATHER_CHANGE = 3;

    /**
     * Tiles per page, filled as two rows of five; list entry n lands on page n / 10.
     */
    private static final int PAGE_SIZE = 10;

    /**默认初始状态：0正常，1排序，2卸载*/
    public static int CURSOR_STATE = 0;

    /**HOME是否在运行*/
    public static boolean isRunning = false;

    /**
     * True between onResume and onPause.
     */
    public static boolean isShowing = false;

    /**推荐应用列表中一共存在了多少应用，以便于删除方法中正确的匹配*/
    private static int remmandListSize = 0;

    /**
     * List index whose tile requests focus while loadAppList builds the grid; -1 skips that
     * request.
     */
    private static int focusIndex = 0;

    /**
     * Current ViewPager page; set by onPageSelected, saved under "focusPage" in the "Setting"
     * preferences in onStop and read back in variableInit.
     */
    private static int focusPage = 0;

    /**
     * Static weather rotation timer; startWeatherReport replaces it, so the weather-change
     * receiver cancels the old one first and onDestroy cancels the last one.
     */
    private static Timer weaterTimer = null;

    /**
     * Clock timer created in startClock and cancelled in onDestroy.
     */
    private Timer mTimer = null;

    private ImageView iv_home;

    private ImageView iv_function_hint;

    /**
     * Shrink and grow animations loaded in variableInit; the tile focus listener reloads toSmall
     * each time a tile loses focus.
     */
    private Animation toSmall = null;

    private Animation toLarge = null;

    /**当前状态下获得焦点时的图标*/
    public static int CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;

    /**
     * Every tile in display order: recommended entries first (remmandListSize of them), then the
     * user's saved or installed apps. A tile ID minus 11 indexes into this list.
     */
    private List<AppInfo> appList;

    /**
     * Recommended entries as persisted under "AppListRemmand"; an entry leaves it once its package
     * is installed or the user cancels it.
     */
    private List<AppInfo> appListRemmand;

    /**
     * Toggle for mHandler: 0 means the detail shows next, 1 means the temperature shows next.
     */
    private int weather_detail_change = 0;

    /**
     * Weather last read from preferences by startWeatherReport and shown by mHandler.
     */
    private WeatherInfo weatherInfoDetail = new WeatherInfo();

    /**
     * Set by launchApp after a started app; onStop then hides the home window and clears it.
     */
    public static boolean launchFlag = false;

    /**需要删除的包在appList中的位置*/
    public static int deleteIndex = -1;

    /**
     * variableInit restores focusPage and prepares the image loader and animations before init
     * binds views, starts timers and registers receivers; the app list itself is loaded later, in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_main);
        variableInit();
        init();
        LauncherService.launcherFlag = false;
        Log.i("---", "--正在创建HOME---------");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds appList on every start: the saved order first, then each recommended entry
        // inserted at index 0, which reverses their stored order. For example, stored
        // recommendations [R1, R2] and saved [A, B] give [R2, R1, A, B]. If a read throws, the
        // exception is printed and loadAppList rebuilds the list when it is null or empty.
        try {
            // 读取出之前保存的界面状态，key=AppListPerference
            appList = DataUtil.readAppList(getApplicationContext(), "AppListPerference");
            appListRemmand = DataUtil.readAppList(getApplicationContext(), "AppListRemmand");
            remmandListSize = appListRemmand.size();
            for (AppInfo appInfo : appListRemmand) {
                appList.add(0, appInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadAppList();
        // Returns the pager to the page held in focusPage.
        vp_app_list.setCurrentItem(focusPage);
        CommonUtil.continueScreenProtect();// 重新计时，当再次进入Home时

    }

    @Override
    protected void onResume() {
        Log.i("t=", "onResume");
        // Marks home as visible until onPause.
        isShowing = true;
        MobclickAgent.onResume(this);
        // Reapplies the wallpaper on each resume, so a change made while home was hidden shows up.
        setWallPaper();
        super.onResume();
    }

    @Override
    protected void onPause() {
        isShowing = false;
        MobclickAgent.onPause(this);
        // Leaving home ends sort or uninstall mode: the focused tile gets the normal focus icon
        // and grow animation back, a visible sort lock marker is hidden, CURSOR_STATE returns to 0
        // and regainFocus re-enables the bottom buttons. An exception is printed and skips the
        // remaining steps of the block.
        try {
            // 从工作台转入另一项目时，将工作台恢复到初始状态
            CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;
            Animation toLarge = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_large);
            if (CURSOR_STATE == 2) {
                View focusedView = this.getCurrentFocus();
                focusedView.clearAnimation();
                // 当工作台状态改变时，拿到当前焦点并将其恢复成DEFAULT状态
                LinearLayout ll_focused = (LinearLayout) focusedView.findViewById(R.id.ll_focused);
                ll_focused.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
                focusedView.requestFocus();
                focusedView.setAnimation(toLarge);
            }
            if (CURSOR_STATE == 1) {
                iv_sort_locked.clearAnimation();
                iv_sort_locked.setVisibility(View.INVISIBLE);
                View focusedView = this.getCurrentFocus();
                focusedView.clearAnimation();
                // 当工作台状态改变时，拿到当前焦点并将其恢复成DEFAULT状态
                LinearLayout ll_focused = (LinearLayout) focusedView.findViewById(R.id.ll_focused);
                ll_focused.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
                focusedView.requestFocus();
                focusedView.setAnimation(toLarge);
            }
            CURSOR_STATE = 0;
            regainFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

    }

    @Override
    protected void onStop() {
        // While home is not visible, the screen-saver countdown is paused, a SleepReceiver is
        // registered for ACTION_SCREEN_OFF and LauncherService is started.
        CommonUtil.pauseScreenProtect();// 停止倒计时
        BroadcastReceiver mReceiver = new SleepReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        Intent intent = new Intent(HomeActivity.this, LauncherService.class);
        startService(intent);
        // Persists focusPage so that variableInit can restore it when the activity is created
        // again.
        SharedPreferences setting = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("focusPage", focusPage);
        editor.commit();
        // launchFlag is set only when launchApp started another app, so the home window is hidden
        // only in that case.
        if (launchFlag) {
            HomeWindowManger.hideHome();
            launchFlag = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the four receivers that registerReceiver added and cancels both timers. The
        // weather timer exists only if weather detail was stored, hence the null check.
        unregisterReceiver(uninstallBroadcastReceiver);
        unregisterReceiver(homeChangeBroadcastReceiver);
        unregisterReceiver(synchronismBroadcastReceiver);
        unregisterReceiver(wbr);
        mTimer.cancel();
        if (weaterTimer != null) {
            weaterTimer.cancel();
        }
        Log.i("t=", "------home activity已销毁-------");
        // Marks home as no longer live.
        isRunning = false;
        super.onDestroy();
    }

    /** 变量初始化 */
    private void variableInit() {
        // isRunning marks the activity as live until onDestroy; launchFlag starts cleared.
        isRunning = true;
        launchFlag = false;
        packageManager = this.getPackageManager();
        // Images fetched through the loader are also written to files in the app cache directory.
        loader = new AsyncImageLoader(getApplicationContext());
        loader.setCache2File(true);
        loader.setCachedDir(this.getCacheDir().getAbsolutePath());
        toSmall = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_small);
        toLarge = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_large);
        SharedPreferences setting = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        // Restores the page saved in onStop; 0 on the first run.
        focusPage = setting.getInt("focusPage", 0);
    }

    /** 各种事件初始化 */
    private void init() {
        // getLayout must run first: the weather report, the network icon and the
        // WifiBroadcastReceiver all write to views that it looks up.
        getLayout();
        startWeatherReport(getApplicationContext());
        startClock();
        WifiHelper.showNetState(getApplicationContext(), iv_net);
        registerReceiver();
        // Screen size is read once, from the default display.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
    }

    /** 注册监听广播 */
    private void registerReceiver() {
        // The Wi-Fi receiver is handed iv_net and redraws it on connectivity, network-state,
        // Wi-Fi-state and signal-strength changes.
        wbr = new WifiBroadcastReceiver();
        wbr.setIv_net(iv_net);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        this.registerReceiver(wbr, filter);
        // Package added and removed broadcasts carry a package: URI as their data, so this filter
        // needs the "package" data scheme to match them.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.setPriority(500);
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        // 监听包的删除和安装
        HomeActivity.this.registerReceiver(uninstallBroadcastReceiver, packageFilter);
        // One receiver serves the weather, wallpaper, recommendation-delete and app-launch
        // actions.
        IntentFilter homeChangeFilter = new IntentFilter();
        homeChangeFilter.addAction(ACTION_WEATHER_CHANGE);// 获取天气信息broadcast
        homeChangeFilter.addAction(ACTION_WALLPAPER_CHANGE);// 获取壁纸信息broadcast
        homeChangeFilter.addAction(ACTION_REMMANDLIST_DELETE);// 删除HOME中的服务端添加应用
        homeChangeFilter.addAction(ACTION_LAUNCHER_APP);// 启动三方应用
        HomeActivity.this.registerReceiver(homeChangeBroadcastReceiver, homeChangeFilter);

        // Page-change requests go to a separate receiver.
        IntentFilter pageChangeFilter = new IntentFilter();
        pageChangeFilter.addAction(HomeActivity.ACTION_PAGE_CHANGE);// 翻页广播
        HomeActivity.this.registerReceiver(synchronismBroadcastReceiver, pageChangeFilter);
    }

    /**
     * 卸载安装完成广播，负责交互实现
     */
    protected BroadcastReceiver uninstallBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any package install or removal drops the screen out of sort or uninstall mode.
            CURSOR_STATE = 0;
            // deleteIndex is the list index stored when an uninstall tile was clicked. The entry
            // is removed only if its package equals the removed package in the intent data, so an
            // unrelated removal leaves the list unchanged, and deleteIndex is reset either way.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {// 卸载广播
                // 将卸载的应用从appList中移除
                if (deleteIndex != -1 && appList.get(deleteIndex).getPackageName()
                        .equals(intent.getData().getSchemeSpecificPart())) {
                    appList.remove(deleteIndex);
                }
                deleteIndex = -1;
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                Log.i("t=", "收到安装完成广播01");
                try {
                    // On install: restart from the saved order, then add each installed package
                    // that is not already in it. New entries get type 0 so their tiles launch the
                    // app, and go to the front or the back depending on DownloadThread.isRemmand.
                    appList.clear();
                    appList = DataUtil.readAppList(getApplicationContext(), "AppListPerference");
                    List<AppInfo> appListInstall = DataUtil.getAppList(context);

                    // 这部分是当安装应用时，如果其包名已经存在于appList中就不再将其添加进去
                    for (AppInfo appA : appListInstall) {
                        // Linear scan over appList; flagForNew stays true only if no saved entry
                        // has the same package name.
                        boolean flagForNew = true;
                        String packageNameA = appA.getPackageName();
                        for (AppInfo appB : appList) {
                            String packageNameB = appB.getPackageName();
                            if (packageNameA.equals(packageNameB)) {
                                flagForNew = false;
                                break;
                            }
                        }
                        if (flagForNew) {
                            Log.i("t=", "--------当前已添加----" + appA.getAppName());
                            appA.setAppType(0);
                            if (DownloadThread.isRemmand) {
                                appList.add(0, appA);
                            } else {
                                appList.add(appA);// 当前安装的包名
                            }
                        }
                    }

                    // Drops from the recommendations every package now present in appList, so an
                    // installed recommendation appears once, as a normal app; removeApp holds the
                    // matching recommended object that gets removed.
                    appListRemmand = DataUtil.readAppList(getApplicationContext(), "AppListRemmand");
                    for (AppInfo appA : appList) {
                        boolean flagForNew = false;
                        AppInfo removeApp = new AppInfo();
                        String packageNameA = appA.getPackageName();
                        for (AppInfo appB : appListRemmand) {
                            String packageNameB = appB.getPackageName();
                            if (packageNameA.equals(packageNameB)) {
                                removeApp = appB;
                                flagForNew = true;
                                break;
                            }
                        }
                        if (flagForNew) {
                            appListRemmand.remove(removeApp);
                            Log.i("t=", "--------己安装故移除----" + appA.getAppName());
                        }
                    }
                    // Saves the pruned recommendations so the next start reads the same set.
                    DataUtil.saveAppList(getApplicationContext(), appListRemmand, "AppListRemmand");

                    // Re-adds the remaining recommendations: with isRemmand each goes to index 0,
                    // reversing their order as in onStart; otherwise they go after the apps.
                    remmandListSize = appListRemmand.size();
                    for (AppInfo appInfo : appListRemmand) {
                        if (DownloadThread.isRemmand) {
                            appList.add(0, appInfo);
                        } else {
                            appList.add(appInfo);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs for both actions and rebuilds the grid from appList; an empty appList is
            // reloaded from storage by loadAppList.
            loadAppList();
        }

    };

    /**
     * 实现业务拓展，包括设置界面修改天气等
     */
    protected BroadcastReceiver homeChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Cancels the running weather timer before startWeatherReport creates a new one, so
            // only one timer posts weather ticks.
            if (ACTION_WEATHER_CHANGE.equals(intent.getAction())) {// 天气更改
                Log.i("t=", "收到天气改变广播");
                try {
                    if (weaterTimer != null) {
                        weaterTimer.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startWeatherReport(context);
            }
            if (ACTION_WALLPAPER_CHANGE.equals(intent.getAction())) {// 壁纸更改
                // Re-reads the wallpaper setting and applies it at once.
                setWallPaper();
            }
            if (ACTION_REMMANDLIST_DELETE.equals(intent.getAction())) {// 删除推荐应用
                // The extra "remmadListDelete" is a comma-separated list of package, title, icon
                // URL and list index. For example, "pkg,Title,url, 3" yields removeId 3 after the
                // trim. The index must lie inside both appListRemmand and appList before the
                // dialog opens, and a non-numeric index is printed and ignored.
                String deleteExtra = intent.getStringExtra("remmadListDelete");
                if (deleteExtra != null) {
                    String[] params = deleteExtra.split(",");
                    if (params.length >= 4) {
                        try {
                            int removeId = Integer.parseInt(params[3].trim());
                            if (removeId >= 0 && appListRemmand != null && removeId < appListRemmand.size()
                                    && appList != null && removeId < appList.size()) {
                                showDeleteDialog(params[0], params[1], params[2], removeId);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            if (ACTION_LAUNCHER_APP.equals(intent.getAction())) {// 启动三方应用
                // The "launcherAppName" extra is passed to launchApp as a package name.
                Log.i("t=", "三方应用启动广播＝" + intent.getStringExtra("launcherAppName"));
                launchApp(intent.getStringExtra("launcherAppName"));
            }
        }

    };

    /**
     * 翻页同步广播
     */
    protected BroadcastReceiver synchronismBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // homeParams[0] is the target page index; a null or empty array and a negative value
            // are ignored. The dots are redrawn for the adapter's page count with the current
            // focusPage, then setCurrentItem moves the pager, whose listener updates focusPage.
            if (ACTION_PAGE_CHANGE.equals(intent.getAction())) {// 翻页
                int[] homeParams = intent.getIntArrayExtra("homeParams");
                if (homeParams != null && homeParams.length > 0 && homeParams[0] >= 0) {
                    setfocusPage(vp_app_list.getAdapter().getCount());
                    vp_app_list.setCurrentItem(homeParams[0]);
                }
            }
        }

    };

    /** 初始化布局 */
    private void getLayout() {
        // Looks up every view the activity uses, so later methods can write to the fields.
        vp_app_list = (ViewPager) findViewById(R.id.vp_app_list);
        ll_page_num = (LinearLayout) findViewById(R.id.ll_page_num);

        ib_sort = (ImageButton) findViewById(R.id.ib_sort);// 排序按钮
        ib_uninstall = (ImageButton) findViewById(R.id.ib_uninstall);// 卸载按钮

        ib_home = (ImageButton) findViewById(R.id.ib_home);// home按钮
        ib_running = (ImageButton) findViewById(R.id.ib_running);// 历史按钮
        ib_menu = (ImageButton) findViewById(R.id.ib_menu);// 设置按钮

        iv_net = (ImageView) findViewById(R.id.iv_net);
        tv_clock = (TextView) findViewById(R.id.tv_clock);
        tv_date = (TextView) findViewById(R.id.tv_date);

        iv_weather = (ImageView) findViewById(R.id.iv_weather);
        ts_weather = (TextSwitcher) findViewById(R.id.ts_weather);
        ts_weather.setInAnimation(HomeActivity.this, R.anim.text_slide_in);
        ts_weather.setOutAnimation(HomeActivity.this, R.anim.text_slide_out);
        // The weather text size is the dimension resource converted by CommonUtil.Px2Dp, applied
        // to each TextView the factory creates.
        final int textSize = CommonUtil.Px2Dp(getApplicationContext(),
                getResources().getDimension(R.dimen.home_weather_text_size));
        // TextSwitcher needs this factory before setText; it creates the TextViews the switcher
        // alternates between, each white and of the computed size.
        ts_weather.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView tv = new TextView(HomeActivity.this);
                tv.setTextSize(textSize);
                tv.setTextColor(Color.WHITE);
                return tv;
            }
        });

        // 排序锁定标识
        iv_sort_locked = (ImageView) findViewById(R.id.iv_sort_locked);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_running = (ImageView) findViewById(R.id.iv_running);
        iv_function_hint = (ImageView) findViewById(R.id.iv_function_hint);
        // Listeners are attached only after all the views are found.
        setButtonListener();
    }

    /**
     * 底部按钮事件监听处理
     */
    private void setButtonListener() {
        // The running button opens the same history dialog as the MENU key.
        ib_running.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openHistory();
            }
        });

        // 透明度设置；无焦点状态下为40%不透明度，选中时为不透明
        ib_sort.getBackground().setAlpha(102);
        // The uninstall button gets the same 102-of-255 alpha; the focus listeners below switch
        // both buttons between 102 and 255.
        ib_uninstall.getBackground().setAlpha(102);
        ib_uninstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Entering uninstall mode: tiles switch to the uninstall focus icon, banFocus
                // makes the bottom buttons unfocusable, and a hint image appears. Clicking while
                // already in mode 2 does nothing.
                if (2 != CURSOR_STATE) {
                    CURSOR_STATE = 2;
                    CURSOR_STATE_FOCUS_ICON = R.drawable.app_uninstall_focused;
                    banFocus();
                    iv_function_hint.setImageResource(R.drawable.home_uninstall_hint);
                }
            }
        });

        ib_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering sort mode works the same way with the sort focus icon and hint; in this
                // mode banFocus also makes the recommended tiles unfocusable.
                if (1 != CURSOR_STATE) {
                    CURSOR_STATE = 1;
                    CURSOR_STATE_FOCUS_ICON = R.drawable.home_sort_focus;
                    banFocus();

                    iv_function_hint.setImageResource(R.drawable.home_sort_hint);
                }

            }
        });

        // Full opacity while focused, 102 (40%) otherwise.
        ib_sort.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ib_sort.getBackground().setAlpha(255);
                } else {
                    ib_sort.getBackground().setAlpha(102);
                }
            }
        });

        ib_uninstall.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ib_uninstall.getBackground().setAlpha(255);
                } else {
                    ib_uninstall.getBackground().setAlpha(102);
                }
            }
        });

        ib_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to page 0 and index 0 in normal mode with the default focus icon, then
                // rebuilds the grid and shows the first page.
                focusPage = 0;
                focusIndex = 0;
                CURSOR_STATE = 0;
                CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;
                loadAppList();
                HomeActivity.this.vp_app_list.setCurrentItem(0);
            }
        });

        ib_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the menu dialog with the translucent style.
                openMenu();
            }
        });
    }

    private void openHistory() {
        // The history dialog is built on the application context with the history theme.
        RuningDialog dialog = new RuningDialog(getApplicationContext(), R.style.historyActivityTheme);
        dialog.show();
    }

    private void openMenu() {
        new MenuDialog(getApplicationContext(), R.style.Translucent_Custom).show();
    }

    /**
     * 将应用卸载
     * 
     * @param packageName
     */
    private void uninstallApp(String packageName) {
        // 更改全局状态为正常模式
        CURSOR_STATE = 0;
        // ACTION_DELETE with a package: URI asks the system to uninstall. The resulting
        // PACKAGE_REMOVED broadcast is matched against deleteIndex in uninstallBroadcastReceiver,
        // and CURSOR_STATE is already 0 by then.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    /**
     * 正常点击时的处理，即启动相应应用
     * 
     * @param packageName
     */
    private void launchApp(String packageName) {
        // launchFlag is set only after startActivity returns; any exception from the lookup or the
        // start is printed and leaves launchFlag unchanged.
        try {
            Log.i("t=", "packageName=" + packageName);
            PackageManager mPackageManager = getPackageManager();
            Intent intentJump = mPackageManager.getLaunchIntentForPackage(packageName);
            startActivity(intentJump);
            launchFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载应用列表
     */
    private void loadAppList() {
        // When appList is null or empty, it is rebuilt from the apps returned by
        // DataUtil.getAppList, with the stored recommendations inserted at index 0 as in onStart.
        if (appList == null || appList.size() == 0) {
            try {
                appList = DataUtil.readAppList(getApplicationContext(), "AppListPerference");
                appList = DataUtil.getAppList(getApplicationContext());

                // 从推荐应用信息加载到列表中
                appListRemmand = DataUtil.readAppList(getApplicationContext(), "AppListRemmand");
                remmandListSize = appListRemmand.size();
                for (AppInfo appInfo : appListRemmand) {
                    appList.add(0, appInfo);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        List<RelativeLayout> pageList = new ArrayList<RelativeLayout>();

        // Tile size, spacing and page padding come from dimension resources on each rebuild.
        int appWidth = (int) getResources().getDimension(R.dimen.home_app_width);
        int appHoriSpacing = (int) getResources().getDimension(R.dimen.home_app_spacing_hori);
        int appVertSpacing = (int) getResources().getDimension(R.dimen.home_app_spacing_vert);

        int vp_padding_top = (int) getResources().getDimension(R.dimen.home_vp_padding_top);
        int vp_padding_left = (int) getResources().getDimension(R.dimen.home_vp_padding_left);

        // View总页数
        int pageCount = (int) Math.ceil((appList.size() / (float) PAGE_SIZE));
        // pageCount = ceil(size / 10): 23 entries give 3 pages, and an empty list gives 0 pages,
        // so no tiles or dots are built.
        for (int i = 1; i <= pageCount; i++) {
            // 创建一页
            RelativeLayout rll = new RelativeLayout(getApplicationContext());
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // The same padding on each side of every page; with clipping to padding turned off,
            // tiles may draw into that padding, for example while scaled up.
            rll.setPadding(vp_padding_left, vp_padding_top, vp_padding_left, vp_padding_top);
            rll.setLayoutParams(rlp);
            rll.setClipToPadding(false);

            // RelativeLayout设置ID，这个Id为了后面设置View之间的顺序
            int rllId = i * 1000;
            // Page containers get IDs 1000, 2000, … so that they stay apart from the small tile
            // IDs.
            rll.setId(rllId);

            int pageEndSize;
            // Full pages hold 10 entries and the last page holds the remainder: with 23 entries,
            // the third page holds 23 − 2 × 10 = 3.
            if (i < pageCount) {
                pageEndSize = PAGE_SIZE;
            } else {
                pageEndSize = appList.size() - (i - 1) * PAGE_SIZE;
            }
            for (int j = 1; j <= pageEndSize; j++) {
                // The list index is (i − 1) × 10 + (j − 1), which always equals vId − 11 because
                // vId = i × 10 + j. Page 2, slot 3 gives index 12 and vId 23.
                final AppInfo app = appList.get((i - 1) * PAGE_SIZE + (j - 1));
                // 计算单个View的ID，让view之间有相对关系
                // 注意：这个ID计算，保证了有10个View也不会出现viewId重复的问题
                int vId = i * 10 + j;
                // 将View取出，赋予一些属性内容
                View blockView = mInflater.inflate(R.layout.home_applist_item, null);
                // Click and key handlers recover the list index as getId() − 11.
                blockView.setId(vId);
                // Type-0 entries are tagged "PackageName=<package>", and other entries carry the
                // bare package; click handlers tell them apart by that prefix.
                if (0 == app.getAppType()) {
                    blockView.setTag("PackageName=" + app.getPackageName());
                } else {
                    blockView.setTag(app.getPackageName());
                }
                // 第一个置于左上角
                RelativeLayout.LayoutParams appLpFirst = new RelativeLayout.LayoutParams(appWidth, appWidth);
                // Slot 1 anchors the page at the top-left corner.
                appLpFirst.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                appLpFirst.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // 偶数项置于上一项下方
                RelativeLayout.LayoutParams appLpBelow = new RelativeLayout.LayoutParams(appWidth, appWidth);
                // Even slots sit under tile vId − 1 with vertical spacing, which forms the bottom
                // row.
                appLpBelow.addRule(RelativeLayout.BELOW, vId - 1);
                appLpBelow.addRule(RelativeLayout.ALIGN_LEFT, vId - 1);
                appLpBelow.setMargins(0, appVertSpacing, 0, 0);

                // 奇数项置于前两项的右侧
                RelativeLayout.LayoutParams appLpLeft = new RelativeLayout.LayoutParams(appWidth, appWidth);
                // Odd slots after the first sit right of tile vId − 2, aligned to its top, which
                // starts the next column.
                appLpLeft.addRule(RelativeLayout.RIGHT_OF, vId - 2);
                appLpLeft.addRule(RelativeLayout.ALIGN_TOP, vId - 2);
                appLpLeft.setMargins(appHoriSpacing, 0, 0, 0);

                // 事件监听的处理
                blockView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag decides how the click is handled in each mode.
                        String packageName = view.getTag().toString();
                        switch (CURSOR_STATE) {
                        case 0:
                            // "PackageName=" is 12 characters, so substring(12) leaves the bare
                            // package to launch. Bare-package tiles instead put the entry's name,
                            // download URL and icon URL into UpdateDialog.version_new between
                            // <download> and <icon> markers, then open UpdateDialog.
                            if (packageName.contains("PackageName")) {
                                packageName = packageName.substring(12);
                                launchApp(packageName);
                            } else {
                                AppInfo appInfo = appList.get(view.getId() - 11);
                                UpdateDialog.version_new = appInfo.getAppName() + "<download>" + appInfo.getAppUrl()
                                        + "</download>" + "<icon>" + appInfo.getAppIconUrl() + "</icon>";
                                new UpdateDialog(getApplicationContext(), R.style.Translucent_Custom).show();
                            }
                            break;
                        case 1:
                            // The first click locks a tile: its focus background is cleared and
                            // the lock marker is placed over it and grown, after which D-pad keys
                            // swap it. A second click unlocks it and saves entries from
                            // remmandListSize onward under "AppListPerference"; with 2
                            // recommendations and 7 entries, indexes 2 to 6 are saved.
                            LinearLayout ll_focus = (LinearLayout) view.findViewById(R.id.ll_focused);
                            if (iv_sort_locked.getVisibility() == View.INVISIBLE) {
                                view.clearAnimation();
                                ll_focus.setBackgroundResource(0);
                                iv_sort_locked.setVisibility(View.VISIBLE);
                                Animation toLarge = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.scale_to_large_sort_cursor);// 简单锁定放大
                                iv_sort_locked.clearAnimation();
                                setCursorLocation(view);
                                iv_sort_locked.setAnimation(toLarge);
                                view.setAnimation(toLarge);
                            } else {
                                iv_sort_locked.clearAnimation();
                                iv_sort_locked.setVisibility(View.INVISIBLE);
                                ll_focus.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
                                // 保存此次操作的应用列表数据
                                List<AppInfo> saveAppList = new ArrayList<AppInfo>();
                                for (int k = remmandListSize; k < appList.size(); k++) {
                                    saveAppList.add(appList.get(k));
                                }
                                DataUtil.saveAppList(getApplicationContext(), saveAppList, "AppListPerference");
                                Toast.makeText(getApplicationContext(), "节目列表保存成功！", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2:
                            // Type-0 tiles record their list index in deleteIndex and go to the
                            // system uninstaller; other tiles open the cancel-recommendation
                            // dialog with their title, icon URL and list index.
                            if (packageName.contains("PackageName")) {
                                packageName = packageName.substring(12);
                                deleteIndex = view.getId() - 11;
                                uninstallApp(packageName);
                            } else {
                                TextView tv_title = (TextView) view.findViewById(R.id.tv_app_title);
                                AppInfo appInfo = appList.get(view.getId() - 11);
                                showDeleteDialog(packageName, tv_title.getText().toString(), appInfo.getAppIconUrl(),
                                        view.getId() - 11);
                            }
                            break;
                        }
                    }
                });

                blockView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent key) {
                        // Any key on a tile resets the screen-saver countdown.
                        CommonUtil.cancelScreenProtect(getApplicationContext());
                        try {
                            final int focusedId = view.getId();
                            // Crossing to the next page: an ID ending in 0 is the bottom tile of a
                            // page's last column, and focus jumps to ID + 2, the bottom tile of
                            // the next page's first column, if that index exists. With 12 entries,
                            // ID 20 goes to ID 22 (index 11).
                            if (key.getAction() == KeyEvent.ACTION_DOWN && key.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                                    && focusedId % 10 == 0 && focusedId < (appList.size() + 10)
                                    && (view.getId() + 2 < (appList.size() + 11))) {
                                findViewById(view.getId() + 2).requestFocus();
                            }
                            // An ID ending in 1 above 20 is the top tile of a later page's first
                            // column; focus jumps to ID − 2, the top tile of the previous page's
                            // last column, so 21 goes to 19.
                            if (key.getAction() == KeyEvent.ACTION_DOWN && key.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                                    && focusedId % 10 == 1 && focusedId > 20) {
                                findViewById(view.getId() - 2).requestFocus();
                            }

                            // 排序功能中用方向键交换位置
                            if (key.getAction() == KeyEvent.ACTION_DOWN && iv_sort_locked.getVisibility() == View.VISIBLE) {
                                // Sort swaps while a tile is locked: even indexes form the top row
                                // and odd ones the bottom row, so UP and DOWN swap with index ∓ 1
                                // and LEFT and RIGHT with index ∓ 2. Each swap exchanges the
                                // appList entries and the two tiles' titles and icon backgrounds
                                // in place, without relayout.
                                final int lockedVId = view.getId();
                                final int index = view.getId() - 11;
                                AppInfo appA = appList.get(index);
                                TextView tvA = (TextView) view.findViewById(R.id.tv_app_title);
                                ImageView ivA = (ImageView) view.findViewById(R.id.iv_app_icon);
                                // Tile A's icon is captured before its views are overwritten with
                                // tile B's.
                                Drawable appIconA = ivA.getBackground();

                                View childViewB;
                                switch (key.getKeyCode()) {
                                case KeyEvent.KEYCODE_DPAD_UP:
                                    // A top-row tile cannot move up, and neither can the entry at
                                    // remmandListSize. With 3 recommendations, index 3 is on the
                                    // bottom row but index 2 above it is a recommendation.
                                    if (index % 2 == 0 || index == remmandListSize) {
                                        return true;
                                    } else {
                                        childViewB = findViewById(lockedVId - 1);
                                    }
                                    // The list is swapped only after the target tile has been
                                    // found.
                                    Collections.swap(appList, index, index - 1);
                                    TextView tvB = (TextView) childViewB.findViewById(R.id.tv_app_title);
                                    ImageView ivB = (ImageView) childViewB.findViewById(R.id.iv_app_icon);
                                    Drawable appIconB = ivB.getBackground();
                                    String appTextB = tvB.getText().toString();
                                    tvA.setText(appTextB);
                                    ivA.setBackgroundDrawable(appIconB);
                                    tvB.setText(appA.getAppName());
                                    ivB.setBackgroundDrawable(appIconA);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                    // A bottom-row tile, or the last entry, has nothing below it.
                                    if (index % 2 != 0 || index == (appList.size() - 1)) {
                                        return true;
                                    } else {
                                        childViewB = findViewById(lockedVId + 1);
                                    }
                                    Collections.swap(appList, index, index + 1);
                                    tvB = (TextView) childViewB.findViewById(R.id.tv_app_title);
                                    ivB = (ImageView) childViewB.findViewById(R.id.iv_app_icon);
                                    appIconB = ivB.getBackground();
                                    appTextB = tvB.getText().toString();
                                    tvA.setText(appTextB);
                                    ivA.setBackgroundDrawable(appIconB);
                                    tvB.setText(appA.getAppName());
                                    ivB.setBackgroundDrawable(appIconA);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    // The target index − 2 must not be a recommendation: with
                                    // remmandListSize 2, index 4 may swap with 2, but index 3 may
                                    // not swap with 1.
                                    if (index > (remmandListSize + 1)) {
                                        childViewB = findViewById(lockedVId - 2);
                                    } else {
                                        return true;
                                    }
                                    Collections.swap(appList, index, index - 2);
                                    tvB = (TextView) childViewB.findViewById(R.id.tv_app_title);
                                    ivB = (ImageView) childViewB.findViewById(R.id.iv_app_icon);
                                    appIconB = ivB.getBackground();
                                    appTextB = tvB.getText().toString();
                                    tvA.setText(appTextB);
                                    ivA.setBackgroundDrawable(appIconB);
                                    tvB.setText(appA.getAppName());
                                    ivB.setBackgroundDrawable(appIconA);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    // The last two indexes have no entry two places further on.
                                    if (index == appList.size() - 2 || index == appList.size() - 1) {
                                        return true;
                                    } else {
                                        childViewB = findViewById(lockedVId + 2);
                                    }
                                    Collections.swap(appList, index, index + 2);
                                    tvB = (TextView) childViewB.findViewById(R.id.tv_app_title);
                                    ivB = (ImageView) childViewB.findViewById(R.id.iv_app_icon);
                                    appIconB = ivB.getBackground();
                                    appTextB = tvB.getText().toString();
                                    tvA.setText(appTextB);
                                    ivA.setBackgroundDrawable(appIconB);
                                    tvB.setText(appA.getAppName());
                                    ivB.setBackgroundDrawable(appIconA);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning false leaves the key unconsumed, so the default focus handling
                        // still runs after a jump or a swap.
                        return false;
                    }

                });
                blockView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Gaining focus replaces the default background with the current mode's
                        // focus icon and grows the tile; while a sort lock shows, the marker
                        // follows the focused tile and the tile's own focus icon is cleared.
                        // Losing focus shrinks the tile and restores the default background.
                        LinearLayout ll_focus = (LinearLayout) view.findViewById(R.id.ll_focused);
                        LinearLayout ll_default = (LinearLayout) view.findViewById(R.id.ll_default);

                        if (hasFocus) {
                            ll_default.setBackgroundResource(0);
                            ll_focus.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
                            Animation toLarge = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_large);
                            if (CURSOR_STATE == 1 && iv_sort_locked.getVisibility() == View.VISIBLE) {
                                ll_focus.setBackgroundResource(0);
                                iv_sort_locked.clearAnimation();
                                setCursorLocation(view);
                                iv_sort_locked.setAnimation(toLarge);
                            }
                            view.setAnimation(toLarge);
                        } else {
                            toSmall = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_small);
                            view.setAnimation(toSmall);
                            ll_default.setBackgroundResource(R.drawable.app_bg_default);
                            ll_focus.setBackgroundResource(0);
                        }

                    }
                });

                // 第一个
                if (j == 1) {
                    rll.addView(blockView, appLpFirst);
                } else {
                    // 偶数项放在下方，奇数项放在右侧
                    if (j % 2 == 0) {
                        rll.addView(blockView, appLpBelow);
                    } else {
                        rll.addView(blockView, appLpLeft);
                    }
                }
                // Restores focus to the tile at focusIndex while building the grid.
                if (-1 != focusIndex) {
                    if (vId - 11 == focusIndex) {
                        blockView.requestFocus();
                    }
                }
            }
            pageList.add(rll);
        }
        // Dots are redrawn for the new page count.
        setfocusPage(pageCount);
        // The adapter receives the built pages together with appList.
        vp_app_list.setAdapter(new ViewPagerAdapter(HomeActivity.this, pageList, appList));
        // View添加change事件
        vp_app_list.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // 记录当前页
                focusPage = page;
            }

            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dots are redrawn on every scroll state change, so the bright dot follows
                // focusPage once onPageSelected has updated it.
                setfocusPage(pageCount);
            }
        });
    }

    /**
     * 设置排序锁定标识的位置
     * 
     * @param view
     */
    private void setCursorLocation(View view) {
        // The marker goes to the tile's left and top within its page, plus the locked padding
        // offsets, set as FrameLayout margins; before the tile is laid out, getLeft and getTop
        // return 0.
        final int floatLeft = view.getLeft();
        final int floatTop = view.getTop();
        final int locked_width = (int) getResources().getDimension(R.dimen.home_locked_width);
        int locked_height = (int) getResources().getDimension(R.dimen.home_locked_height);
        final int locked_padding_left = (int) getResources().getDimension(R.dimen.home_locked_padding_left);
        final int locked_padding_top = (int) getResources().getDimension(R.dimen.home_locked_padding_top);
        FrameLayout.LayoutParams sortLp = new FrameLayout.LayoutParams(locked_width, locked_height);
        sortLp.setMargins(floatLeft + locked_padding_left, floatTop + locked_padding_top, 0, 0);
        iv_sort_locked.setLayoutParams(sortLp);
    }

    /**
     * 排序或删除时阻断其它焦点
     */
    private void banFocus() {
        try {
            int i;
            // In sort mode the recommended tiles, IDs 11 to 10 + remmandListSize (11 to 13 for 3),
            // become unfocusable so only user entries can be picked; in uninstall mode they are
            // made focusable so that recommendations can be cancelled.
            if (CURSOR_STATE == 1) {
                for (i = 11; i < remmandListSize + 11; i++) {
                    View v = findViewById(i);
                    if (v != null) {
                        v.setFocusable(false);
                    }
                }
            }
            if (CURSOR_STATE == 2) {
                for (i = 11; i < remmandListSize + 11; i++) {
                    findViewById(i).setFocusable(true);
                }
            }
            // All five bottom buttons lose focusability; the sort and uninstall buttons and the
            // home, menu and running icons are hidden until regainFocus.
            ib_home.setFocusable(false);
            ib_sort.setFocusable(false);
            ib_uninstall.setFocusable(false);
            ib_menu.setFocusable(false);
            ib_running.setFocusable(false);
            ib_sort.setVisibility(View.INVISIBLE);
            iv_home.setVisibility(View.INVISIBLE);
            iv_running.setVisibility(View.INVISIBLE);
            iv_menu.setVisibility(View.INVISIBLE);
            ib_uninstall.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 排序或删除退回正常模式时恢复焦点 */
    private void regainFocus() {
        // Undoes banFocus: recommended tiles and bottom buttons become focusable again, the hidden
        // buttons and icons reappear, and the mode hint image is cleared.
        int i;
        for (i = 11; i < remmandListSize + 11; i++) {
            findViewById(i).setFocusable(true);
        }
        ib_home.setFocusable(true);
        ib_sort.setFocusable(true);
        ib_uninstall.setFocusable(true);
        ib_menu.setFocusable(true);
        ib_running.setFocusable(true);
        ib_sort.setVisibility(View.VISIBLE);
        iv_home.setVisibility(View.VISIBLE);
        ib_uninstall.setVisibility(View.VISIBLE);
        iv_menu.setVisibility(View.VISIBLE);
        iv_running.setVisibility(View.VISIBLE);
        iv_function_hint.setImageResource(0);
    }

    /** 动态设置页码 */
    private void setfocusPage(int pageCount) {
        // Rebuilds the dot row with one dot per page: the dot at focusPage is opaque and the rest
        // use alpha 102 (40%). Every dot after the first gets a left margin of the spacing
        // dimension, and pageCount 0 leaves the row empty.
        ll_page_num.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            ImageView iv_page_num = new ImageView(getApplicationContext());
            if (i != focusPage) {
                iv_page_num.setImageResource(R.drawable.home_page_num);
                iv_page_num.setAlpha(102);
            } else {
                iv_page_num.setImageResource(R.drawable.home_page_num);
            }
            int spacing = (int) getResources().getDimension(R.dimen.home_page_num_item_spacing);
            int size = (int) getResources().getDimension(R.dimen.home_page_num_item_size);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            if (i != 0) {
                lp.setMargins(spacing, 0, 0, 0);
            }
            iv_page_num.setLayoutParams(lp);
            ll_page_num.addView(iv_page_num);
        }
    }

    /**
     * 设置主界面壁纸
     */
    private void setWallPaper() {
        // The stored wallpaper number is 1-based, so value 1 selects CommonUtil.imageArray[0]; any
        // exception from the lookup is swallowed and leaves the current background.
        MyPreferences mp = CommonUtil.readWallPaperPrefences(getApplicationContext());
        try {
            findViewById(R.id.ll_home).setBackgroundResource(CommonUtil.imageArray[mp.getWallpaper() - 1]);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each key-down that reaches the activity first resets the screen-saver countdown.
        boolean isKeyDown = true;
        try {
            CommonUtil.cancelScreenProtect(getApplicationContext());// 取消屏幕保护计时
            switch (event.getKeyCode()) {
            // HOME and key code 763 return true here and never reach super.onKeyDown.
            case KeyEvent.KEYCODE_HOME:
            case 763:
                // 这些按键直接消费，不交给系统处理
                return isKeyDown;
            case KeyEvent.KEYCODE_BACK:
                // BACK leaves sort or uninstall mode and gives the focused tile its normal
                // highlight back. In sort mode it also hides the lock marker and rebuilds the grid
                // from the current, possibly reordered, appList at focusPage.
                CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;
                Animation toLarge = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_to_large);
                if (CURSOR_STATE == 2) {
                    // 当工作台状态改变时，拿到当前焦点并将其恢复成DEFAULT状态
                    View focusedView = this.getCurrentFocus();
                    focusedView.clearAnimation();
                    LinearLayout ll_focused = (LinearLayout) focusedView.findViewById(R.id.ll_focused);
                    ll_focused.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
                    focusedView.requestFocus();
                    focusedView.setAnimation(toLarge);
                }
                if (CURSOR_STATE == 1) {
                    iv_sort_locked.clearAnimation();
                    iv_sort_locked.setVisibility(View.INVISIBLE);
                    View focusedView = this.getCurrentFocus();
                    focusedView.clearAnimation();
                    LinearLayout ll_focused = (LinearLayout) focusedView.findViewById(R.id.ll_focused);
                    ll_focused.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
                    focusedView.requestFocus();
                    focusedView.setAnimation(toLarge);
                    loadAppList();
                    vp_app_list.setCurrentItem(focusPage);
                }
                // Only one of the three branches runs, because CURSOR_STATE is reset after the
                // checks; in normal mode BACK returns to page 0 and index 0.
                if (CURSOR_STATE == 0) {
                    focusPage = 0;
                    focusIndex = 0;
                    loadAppList();
                }
                CURSOR_STATE = 0;
                regainFocus();
                return isKeyDown;
            // MENU opens the history dialog and then falls through to the default key handling.
            case KeyEvent.KEYCODE_MENU:
                RuningDialog dialog = new RuningDialog(getApplicationContext(), R.style.historyActivityTheme);
                dialog.show();
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isKeyDown = super.onKeyDown(keyCode, event);
        return isKeyDown;
    }

    /**
     * HOME时间启动定时器
     */
    private void startClock() {
        // The first tick fires immediately, so the clock shows at once, then one follows every
        // CLOCK_PERIOD. The timer thread only posts a message, and mHandler updates the TextViews.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Message msg = new Message();
                msg.what = CLOCK_TIME_CHANGE;
                mHandler.sendMessage(msg);
            }
        }, 0, CLOCK_PERIOD);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views; the timer threads reach the UI only through it.
     */
    private Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CLOCK_TIME_CHANGE:
                // Time and date strings come already formatted from CommonUtil.
                ClockTime ct = CommonUtil.getFormatSysTime();
                tv_clock.setText(ct.getTimeFormat());
                tv_date.setText(ct.getDateFormat());
                break;
            case WEATHER_CHANGE:
                // 天气详情与温度轮流显示
                if (weather_detail_change == 0) {
                    ts_weather.setText(weatherInfoDetail.getWeatherDetail());
                    weather_detail_change = 1;
                } else {
                    ts_weather.setText(weatherInfoDetail.getTemp());
                    weather_detail_change = 0;
                }
                break;
            }
        }
    };

    /**
     * 取消推荐应用时弹出删除提示
     */
    private void showDeleteDialog(final String removePackagename, final String title, final String iconUrl,
            final int removeId) {
        // Walks up getParent to the outermost activity and builds the dialog on it.
        Activity activity = HomeActivity.this;
        while (true) {
            if (activity.getParent() == null) {
                break;
            }
            activity = activity.getParent();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("是否取消推荐？");
        builder.setTitle(title);

        loader.downloadImage(iconUrl, true, new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap imageBitmap, String imageUrl) {

            }
        });

        // The positive button only closes the dialog; the negative one performs the deletion.
        builder.setPositiveButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {

            // removeId indexes appList, and the AppInfo it removes is then removed from
            // appListRemmand. The package is recorded under "RemmandDeleteList", the remaining
            // recommendations are saved and counted, and the grid is rebuilt.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 移除之后两个列表都要刷新
                appListRemmand.remove(appList.remove(removeId));
                DataUtil.saveDeleteList(getApplicationContext(), removePackagename, "RemmandDeleteList");
                DataUtil.saveAppList(getApplicationContext(), appListRemmand, "AppListRemmand");
                remmandListSize = appListRemmand.size();
                loadAppList();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 从设置中读取天气信息并启动天气轮播
     */
    private void startWeatherReport(Context context) {
        // Reads "weather_Temp" and "weather_Detail" from the "Setting" preferences. A non-empty
        // detail shows the weather views, resets the toggle so that the detail shows first, and
        // starts a fixed-rate timer posting WEATHER_CHANGE after 1 ms, then every 15 × 1000 =
        // 15000 ms. With no detail, both views are hidden and no timer is created.
        try {
            SharedPreferences setting = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
            String temp = setting.getString("weather_Temp", null);
            String detail = setting.getString("weather_Detail", null);
            weatherInfoDetail.setTemp(temp);
            weatherInfoDetail.setWeatherDetail(detail);
            if (detail != null && !"".equals(detail)) {
                iv_weather.setVisibility(View.VISIBLE);
                ts_weather.setVisibility(View.VISIBLE);
                weather_detail_change = 0;// 启动天气显示定时器
                weaterTimer = new Timer();
                weaterTimer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(WEATHER_CHANGE);
                    }
                }, 1, 15 * 1000);
                // The icon is chosen from the detail text by WeatherHelper.getIcon.
                iv_weather.setBackgroundResource(WeatherHelper.getIcon(detail));
            } else {
                ts_weather.setVisibility(View.GONE);
                iv_weather.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
