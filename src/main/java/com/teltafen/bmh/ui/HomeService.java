/*
 * Runs as a sticky foreground service that owns the home window through HomeWindowManger and keeps
 * it supplied with clock and weather updates. onCreate builds the manager first, then registers
 * receivers for the HOME key, for network changes and for weather-change broadcasts. A HOME press
 * either shows the window or forwards the press to the manager, restarts the minute clock and the
 * weather rotation, closes other dialogs through ACTION_DIALOG_CLOSE and brings HomeActivity
 * forward. Timer threads only post messages, and mHandler applies them to the window on the main
 * thread.
 */
package com.teltafen.bmh.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.teltafen.bmh.R;
import com.teltafen.bmh.SplashActivity;
import com.teltafen.bmh.entity.WeatherInfo;
import com.teltafen.bmh.net.WeatherHelper;
import com.teltafen.bmh.util.WifiBroadcastReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class HomeService extends Service{

	private HomeWindowManger homeManager;

	//用于接受HOME键广播
	private  IntentFilter mIntentFilter;
	private  HomeKeyBroadcastReceiver mHomeKeyBroadcastReceiver;
	private static final int CLOCK_TIME_CHANGE=0;
	
	/**
	 * 60 000 ms, so the clock is redrawn once a minute.
	 */
	private static final int CLOCK_PERIOD=60*1000;//时钟刷新间隔
	/**
	 * Static, so one weather timer is shared across instances of the service; each restart cancels
	 * the previous timer first.
	 */
	private static Timer weaterTimer = null;
	private Timer mTimer = null;
	
	/**
	 * Broadcast after a HOME press; DeskSettingDialog listens for it and dismisses itself.
	 */
	public static final String ACTION_DIALOG_CLOSE = "com.teltafen.bmh.ACTION_DIALOG_CLOSE";

	private static final int WEATHER_CHANGE = 3;
	
	//service isRunning
	public static boolean isRunning=false;
	private WifiBroadcastReceiver wbr; 
	//时钟与天气消息处理
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case CLOCK_TIME_CHANGE:
				homeManager.showClock();
				break;
			case WEATHER_CHANGE:
				WeatherInfo weatherInfo = (WeatherInfo) msg.obj;
				homeManager.updateWeatherInfo(weatherInfo);
				break;
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("t=","----> HOME监听服务正在创建");
		// The manager must exist before startHomeListen runs, because that method reads the
		// network icon from the manager's home window.
		homeManager=new HomeWindowManger(getApplicationContext());
		startHomeListen();	// 开始监听HOME键
		super.onCreate();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("t=","----> HOME监听服务正在启动");
		isRunning=true;
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				new Intent(this, SplashActivity.class), 0);
	    Notification notification = new Notification.Builder(this)
        .setContentIntent(pi)
        .setSmallIcon(R.drawable.welcome_logo)
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(false)
        .setContentTitle("I\'m a notification")
        .setContentText("hello").getNotification();
		// Running in the foreground with notification id 1 makes the system less likely to kill
		// the service, and START_STICKY asks the system to recreate it after a kill.
		startForeground(1, notification);
		return START_STICKY;
	}
	
	public void launchHome(){
		//显示桌面
		homeManager.showhomeWindow();
		//开启时间同步
		startClock();
		//开始天气预报
		startWeatherReport();
	}

	@Override
	public void onDestroy() {
		Log.i("t=","------homeService 已销毁-------");
		// Undoes the registrations made in startHomeListen; stopHomeListen removes the HOME
		// receiver.
		unregisterReceiver(weatherChangeBroadcastReceiver);
		unregisterReceiver(wbr);
		stopHomeListen();
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (weaterTimer != null) {
			weaterTimer.cancel();
		}
		isRunning=false;
		Intent intent = new Intent();
        intent.setClass(this, HomeService.class);
        // The service restarts itself whenever it is destroyed.
        startService(intent);
	}

	/**
	 * 开始监听HOME键
	 */
	public void startHomeListen(){
		Log.i("t=","----> 已注册HOME监听");
		mIntentFilter = new IntentFilter();
		// HOME is detected indirectly: the system sends ACTION_CLOSE_SYSTEM_DIALOGS with a
		// "reason" extra of "homekey".
		mIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mIntentFilter.addAction("com.restart");
		mHomeKeyBroadcastReceiver = new HomeKeyBroadcastReceiver();
		registerReceiver(mHomeKeyBroadcastReceiver, mIntentFilter);
		// 注册网络监听广播
		wbr = new WifiBroadcastReceiver();
		// The network receiver is given the window's network icon so it can update it on
		// connectivity and Wi-Fi events.
		wbr.setIv_net(homeManager.getHomeWindow().getIv_net());
		IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
	    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
	    registerReceiver(wbr,intentFilter);

	    // 安装广播过滤器（未注册）
	    IntentFilter packageFilter = new IntentFilter();  
	    packageFilter.setPriority(500);
	    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
	    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED); 
	    packageFilter.addDataScheme("package");  
	   
	    // 申请天气变化监听
	    IntentFilter weatherChangefilter = new IntentFilter();
	    weatherChangefilter.addAction("com.teltafen.bmh.WEATHER_CHANGE");
	    registerReceiver(weatherChangeBroadcastReceiver,weatherChangefilter);
	}

	/**
	 * 注销HOME监听广播
	 */
	public void stopHomeListen(){
		if(mHomeKeyBroadcastReceiver!=null){
			this.unregisterReceiver(mHomeKeyBroadcastReceiver);
		}
	}

	class HomeKeyBroadcastReceiver extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
					// A null reason or any other value, such as "recentapps", is ignored.
					if (reason!=null&&reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)){
						Log.i("t=","----> 成功捕捉HOME键=" + intent.getAction());
						Log.i("t=","----> 成功捕捉HOME键=" + intent.filterHashCode());
						// If the window is already up, the manager handles the press; otherwise
						// the window is shown and the clock and weather are restarted, the same
						// steps launchHome takes.
						if(homeManager.getHomeWindow().isShowing()){
							Log.i("t=","HOMEDIALOG仍在显示");
							homeManager.homeKeyPress();
						}else{
							homeManager.showhomeWindow();
							startClock();
							startWeatherReport();
						}
						//关闭其他页面
						Intent intentCloseDialog = new Intent(ACTION_DIALOG_CLOSE);
						sendBroadcast(intentCloseDialog);
						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
						// a receiver context rather than from an activity.
						Intent intentHome=new Intent(context, HomeActivity.class);
						intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentHome);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 启动时钟（60秒刷新一次）
	 */
	private void startClock() {
		// The clock started earlier is cancelled, so repeated HOME presses keep one clock task.
		if (mTimer != null) {
			mTimer.cancel();
		}
		// A cancelled Timer cannot be reused, so a new one is created each time. A delay of 0
		// draws the clock at once, then again every minute.
		mTimer = new Timer();  
		mTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = CLOCK_TIME_CHANGE;
				mHandler.sendMessage(msg);  
			}
		}, 0, CLOCK_PERIOD);
	}
	
	/**
	 * Loads the last saved temperature and description from the "Setting" preferences. When a
	 * description exists, it starts a timer that posts the same WeatherInfo object to mHandler
	 * every 15 s; with no description, it writes "空" to the weather text instead.
	 */
	private void startWeatherReport() {
		try{
			WeatherInfo weatherInfoDetail = new WeatherInfo();
			SharedPreferences setting = getSharedPreferences("Setting", Context.MODE_PRIVATE);
			String temp = setting.getString("weather_Temp",null);
			String detail = setting.getString("weather_Detail",null);
			weatherInfoDetail.setTemp(temp);
			weatherInfoDetail.setWeatherDetail(detail);
			if(detail != null && !"".equals(detail)){
				HomeWindowManger.weather_detail_change=0;
				try{
					if(weaterTimer != null){
						weaterTimer.cancel();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				weaterTimer = new Timer();  
				// Fixed-rate schedule: the first post comes after 1 ms, then one every 15 000 ms,
				// so the first weather text appears almost at once.
				weaterTimer.scheduleAtFixedRate(new TimerTask(){

					@Override
					public void run() {
						Message msg = mHandler.obtainMessage();
						msg.what = WEATHER_CHANGE;
						msg.obj = weatherInfoDetail;
						mHandler.sendMessage(msg);
					}
				}, 1, 15*1000);
				// The icon is picked once per call from the description; only the message posting
				// repeats.
				homeManager.getHomeWindow().getIv_weather().setBackgroundResource(WeatherHelper.getIcon(detail));
			}else{
				homeManager.getHomeWindow().getTs_weather().setText("空");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//申请天气变化广播
	protected BroadcastReceiver weatherChangeBroadcastReceiver  = new BroadcastReceiver() {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {
	    	Log.i("t=", "收到天气改变广播");
	    	 try{
	        	if(weaterTimer != null){
	        		weaterTimer.cancel();
	        	}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	startWeatherReport();
	    }
	};  
	
}
