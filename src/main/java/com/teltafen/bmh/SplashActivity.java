/*
 * Shows a splash screen, using either a bundled logo and wallpaper or a stored remote welcome
 * image. It then does first-launch setup, local start-up work and network checks on a background
 * thread before opening the home screen. The worker thread stores the recommended app list, any
 * new welcome image URL and whether an update exists. It then posts one message to mHandler after
 * a delay that gets shorter with each network result it finds. mHandler runs on the main thread:
 * it opens HomeActivity, may show an update dialog, finishes the splash and may start HomeService.
 * All settings go through the "Setting" preferences file.
 */
package com.teltafen.bmh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.entity.VersionInfo;
import com.teltafen.bmh.entity.WeatherInfo;
import com.teltafen.bmh.net.AsyncImageLoader;
import com.teltafen.bmh.net.NetHelper;
import com.teltafen.bmh.net.WeatherHelper;
import com.teltafen.bmh.ui.HomeActivity;
import com.teltafen.bmh.ui.HomeService;
import com.teltafen.bmh.ui.UpdateDialog;
import com.teltafen.bmh.ui.WifiDialog;
import com.teltafen.bmh.util.DataUtil;
import com.teltafen.bmh.util.ScreenProtectService;
import com.teltafen.bmh.util.WakeReceiver;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎界面
 */
public class SplashActivity extends Activity {
	
	/**
	 * Message codes sent from the worker thread to mHandler. INIT_SUCCESS is 0, which is also the
	 * what value of a newly obtained Message, so an untouched message means "go home".
	 */
	private static final int  INIT_SUCCESS = 0;
	private static final int  INIT_UPDATE=1;
	
	
	/**
	 * Starts at 2000 ms and drops by 700 for recommended apps, 900 for a new welcome URL and 100
	 * for an update. With all three the wait is 2000-700-900-100 = 300 ms, and any exception
	 * resets it to 1000.
	 */
	private int initTime=2000;//进入主页前的等待时间
	
	private AsyncImageLoader loader=null;
	
	public static boolean homeOk=false;
	private LinearLayout ll_screen;
	
	/**
	 * Opened in onCreate before the worker thread starts. The thread reads firstLaunch and writes
	 * welcomeUrl through this shared editor, and mHandler later reads homeFlag.
	 */
	SharedPreferences setting=null;
	SharedPreferences.Editor editor=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Log.i("t=", "----splash 正在启动----");
		WakeReceiver.registerWakeReceiver(getApplicationContext());
		loader=new AsyncImageLoader(getApplicationContext());
		setting=getSharedPreferences("Setting", Context.MODE_PRIVATE);
		editor=setting.edit();
			
		// When HomeActivity already reports running, it is started at once, but onCreate carries
		// on, so the welcome view and the worker thread below still run.
		if(HomeActivity.isRunning){
			Log.i("t=", "直接进入HOME");
			Intent intent=new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(intent);
		}
		welcome();//加载欢迎界面
		
		// Disk and network work run off the main thread, and results reach the UI only through the
		// single delayed message posted at the end.
		new Thread(new Runnable(){
			@Override
			public void run() {
				// firstLaunch defaults to true, so a missing preference counts as a first run.
				// launchSetting runs before init, so screenOpen=true is stored before init reads
				// it.
				if(setting.getBoolean("firstLaunch", true)){//首次启动，则初始化
					launchSetting();
				}
				init();
				//联网获取推荐应用，检查更新
				Message  msg=mHandler.obtainMessage();
				List<AppInfo> appList=new ArrayList<AppInfo>();
				VersionInfo vi=new VersionInfo();
				try{
					appList=NetHelper.getRemmandAppList();
					vi=NetHelper.checkForUpdate();
					int versionCodeNew=vi.getVersionCode();
					int versionCodeOld=NetHelper.getVersionInfo(getApplicationContext()).getVersionCode();
					if(appList.size()>0){//更新推荐应用
						Log.i("update=", "有新的推荐应用");
						// Filtering happens before saving, so "AppListRemmand" holds only apps
						// that DataUtil does not report as installed or deleted.
						appList=DataUtil.filterInstalledAppList(getApplicationContext(),appList);//过滤已经安装的应用
						appList=DataUtil.filterDeletedAppList(getApplicationContext(),appList);//过滤已经删除的应用
						DataUtil.saveAppList(getApplicationContext(), appList, "AppListRemmand");//保存应用列表
						initTime=initTime-700;//如果有推荐应用，节省700ms时间
					}
					if(vi.getWelcomeUrl()!=null&&!"".equals(vi.getWelcomeUrl())){//更新欢迎界面
						Log.i("update=", "有新的欢迎界面="+vi.getWelcomeUrl());
						editor.putString("welcomeUrl", vi.getWelcomeUrl());
						initTime=initTime-900;//如果有欢迎界面，节省900ms时间
					}
					// Commits the welcomeUrl write. welcome() uses it on the next launch, since
					// this screen is already drawn.
					editor.commit();
					
					msg.what=INIT_SUCCESS;//不更新
					Log.i("code=", versionCodeNew+"----"+versionCodeOld);
					// Only a strictly greater remote version code takes the update path; equal
					// codes go straight home.
					if(versionCodeNew>versionCodeOld){//有版本更新
						Log.i("update=", "有版本更新");
						msg.what=INIT_UPDATE;//有更新
						// Packed as "versionName<>apkUrl" and read back in handleMessage.
						msg.obj =vi.getVersionName()+"<>"+vi.getApkUrl();//"版本号<>更新链接"
						initTime=initTime-100;//如果更新，省下100ms时间
					}
				}catch(Exception e){
					// Any failure in either NetHelper call throws away the partial savings and
					// fixes the delay at 1000 ms. An exception before the version check leaves
					// msg.what at 0, so home still opens.
					initTime=1000;
					e.printStackTrace();
				}
				mHandler.sendMessageDelayed(msg, initTime);
			}}).start();
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * One-time setup: turns the eye-protection flag on, clears firstLaunch, seeds the default app
	 * list and caches the current weather. firstLaunch is committed first, so the later steps run
	 * only on this launch even if they throw.
	 */
	private void launchSetting(){
		Log.i("t=", "首次启动 正在配置。。。");
		try {
			SharedPreferences setting=getSharedPreferences("Setting", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=setting.edit();
			editor.putBoolean("screenOpen", true);
			editor.putBoolean("firstLaunch", false);
			editor.commit();
			createDefaultAppList();//默认应用列表
			getLocalWeatherInfo();//获取本地天气情况
			Log.i("t", "初始配置已完成");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on every launch, on the worker thread. It reseeds the default list when the stored
	 * "AppListPerference" list is null or empty, then starts ScreenProtectService if it is enabled
	 * and starts the WeatherHelper service.
	 */
	private void init(){
		try {
			List<AppInfo> appList=DataUtil.readAppList(getApplicationContext(), "AppListPerference");
			if(appList==null||appList.size()==0){
				createDefaultAppList();//默认应用列表
			}
			readScreenSettting();//读取护眼配置
			
			Intent intentWeather=new Intent(this,WeatherHelper.class);
			startService(intentWeather);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private  void  checkNetDialog(){
		if(!isNetworkConnected()){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("当前无网络连接！");
			builder.setTitle("请重新设置网络！！");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openSystemSetting();
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Returns true only when there is an active network that reports itself available. No active
	 * network, or any exception, gives false.
	 */
	public boolean isNetworkConnected(){
		try {
			ConnectivityManager mConnectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo=mConnectivityManager.getActiveNetworkInfo();
			if(mNetworkInfo!=null){
				return mNetworkInfo.isAvailable();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * If the system settings screen cannot be launched, the exception is caught and a WifiDialog
	 * is shown instead. NEW_TASK lets the settings screen open as its own task.
	 */
	private  void  openSystemSetting(){
		try {
			Intent intent=new Intent(Settings.ACTION_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);	
		} catch (Exception e) {
			new WifiDialog(SplashActivity.this, R.style.Translucent_Custom).show();
		}
	}
	
	/**
	 * An empty welcomeUrl (the default) shows the bundled logo, version text and wallpaper.
	 * Otherwise the image is loaded asynchronously, and a null bitmap falls back to the same
	 * bundled look; the version text is set only on these fallback paths.
	 */
	private void  welcome(){//欢迎界面+版本
		try {
			String versionNameLocal=NetHelper.getVersionInfo(getApplicationContext()).getVersionName();
			TextView tv_version=(TextView) findViewById(R.id.tv_version);
			ll_screen=(LinearLayout) findViewById(R.id.ll_screen);
			final ImageView iv_logo=(ImageView) findViewById(R.id.iv_logo);
			String welcomeUrl=setting.getString("welcomeUrl", "");
			if("".equals(welcomeUrl)){
				iv_logo.setBackgroundResource(R.drawable.welcome_logo);
				tv_version.setText("版本:"+versionNameLocal);
				ll_screen.setBackgroundResource(R.drawable.wallpaper05);
			}else{
				loader.downloadImage(welcomeUrl, true, new AsyncImageLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {//异步加载图片回调
						if(bitmap!=null){
							ll_screen.setBackgroundDrawable(new BitmapDrawable(bitmap));
						}else{
							iv_logo.setBackgroundResource(R.drawable.welcome_logo);
							tv_version.setText("version:"+versionNameLocal);
							ll_screen.setBackgroundResource(R.drawable.wallpaper05);
						}
					}
				});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to false here, so the service starts only once screenOpen=true has been stored, as
	 * launchSetting does.
	 */
	private void readScreenSettting() {//读取护眼配置
		SharedPreferences sp=getSharedPreferences("Setting", Context.MODE_PRIVATE);
		boolean screenOpen=sp.getBoolean("screenOpen", false);
		if(screenOpen){
			Intent intent=new Intent(SplashActivity.this,ScreenProtectService.class);
			startService(intent);
		}
	}
	
	/**
	 * Copies DataUtil's default list into a new list and saves it under "AppListPerference", the
	 * key that init reads.
	 */
	private void createDefaultAppList(){//默认应用列表
		List<AppInfo> appList=new ArrayList<AppInfo>();
		List<AppInfo> appListDefault=DataUtil.getAppList(getApplicationContext());
		for (AppInfo appInfo : appListDefault) {
			appList.add(appInfo);
		}
		DataUtil.saveAppList(getApplicationContext(), appList, "AppListPerference");
	}
	
	/**
	 * Stores temperature and detail only when WeatherHelper returns info; when it returns null,
	 * commit runs with nothing changed.
	 */
	private void  getLocalWeatherInfo(){
		try {
			WeatherInfo weatherInfo=WeatherHelper.getWeatherFormat();
			SharedPreferences setting=getApplicationContext().getSharedPreferences("Setting", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=setting.edit();
			if(weatherInfo!=null){
				editor.putString("weather_Temp", weatherInfo.getTemp());
				editor.putString("weather_Detail", weatherInfo.getWeatherDetail());
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 消息处理
	 */
	private Handler mHandler=new Handler(){
		// The handler is built while the activity is constructed on the main thread, so this runs
		// on the UI thread after the worker's delay. Both cases start HomeActivity and finish the
		// splash. The update case also sets UpdateDialog's static field to the "update="-prefixed
		// string before showing the dialog with the application context.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case INIT_SUCCESS:
				Log.i("t=", "----正在进入主页----");
				Intent intent=new Intent(getApplicationContext(), HomeActivity.class);
				startActivity(intent);
				finish();
				break;
			case INIT_UPDATE:
				Intent homeIntent=new Intent(getApplicationContext(), HomeActivity.class);
				startActivity(homeIntent);
				String versionInfo=msg.obj.toString();
				UpdateDialog.version_new="update="+versionInfo;
				new UpdateDialog(getApplicationContext(), R.style.Translucent_Custom).show();
				finish();
				break;
			}
			// Runs after either case. homeFlag defaults to true, so HomeService starts unless the
			// flag was saved as false.
			if(setting.getBoolean("homeFlag", true)){
				Log.i("t=", "HOME服务启动");
				Intent intentHome=new Intent(getApplicationContext(), HomeService.class);
				startService(intentHome);
			}
		}
	};
}
