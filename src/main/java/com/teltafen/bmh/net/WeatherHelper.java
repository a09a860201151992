/*
 * Started service that polls a weather endpoint once at start and then hourly on a Timer thread.
 * Each tick calls getWeatherFormat, saves the temperature and description into the "Setting"
 * shared preferences under weather_Temp and weather_Detail, and broadcasts
 * com.teltafen.bmh.WEATHER_CHANGE. Binding is not supported. getIcon is a separate static mapping
 * from a description to a drawable id.
 */
package com.teltafen.bmh.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.WeatherInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherHelper extends Service {

	public static final String WEATHER_URL = "http://tv.vendor.example/api/app/?action=get_weather";

	/**
	 * Only one timer is kept; it is replaced on each start command and cancelled on destroy.
	 */
	private Timer mTimer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 定时任务
		backgroundTask();
		// Each start command restarts the schedule, so the first query runs again immediately.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	private void backgroundTask() {
		Log.i("t=", "天气服务已启动");
		// Cancelling the old timer first keeps repeated starts from running several polling
		// schedules at once.
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Scheduled with zero delay and a period of 1*60*60*1000 = 3,600,000 ms, which is one
		// hour.
		mTimer = new Timer();
		TimerTask mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 联网查询天气
				Log.i("t=", "正在查询天气");
				WeatherInfo weatherInfo;
				try {
					weatherInfo = getWeatherFormat();
					// A null result skips both the save and the broadcast.
					if (null == weatherInfo) {
						// 没有取到天气，不通知
						return;
					}
					Log.i("t=", weatherInfo.getWeatherDetail() + "---"
							+ weatherInfo.getWeatherDetail());
					SharedPreferences settings = getApplicationContext()
							.getSharedPreferences("Setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("weather_Temp", weatherInfo.getTemp());
					editor.putString("weather_Detail",
							weatherInfo.getWeatherDetail());
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached after a thrown exception too, so a failed query still sends the
				// broadcast while a null result does not.
				Log.i("t=", "通知已发送");
				Intent intent = new Intent("com.teltafen.bmh.WEATHER_CHANGE");
				sendBroadcast(intent);

			}
		};
		// 1小时查询一次天气
		mTimer.schedule(mTimerTask, 0, 1 * 60 * 60 * 1000);
	}

	/**
	 * 获取天气对象
	 */
	public static WeatherInfo getWeatherFormat() throws Exception {
		// Returns null for a non-200 status or a caught exception; the finally block shuts the
		// connection manager down on every path.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(WEATHER_URL);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(result);
				WeatherInfo weatherInfo = new WeatherInfo();
				weatherInfo.setWeatherDetail(jsonObject.getString("weather"));
				String tem = jsonObject.getString("tem");
				// Adds a degree sign to each bound, e.g. "5-12" becomes "5℃-12℃"; a value without
				// a dash, such as "7", becomes "7℃".
				tem = tem.replace("-", "℃-");
				tem = tem + "℃";
				weatherInfo.setTemp(tem);
				return weatherInfo;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NetworkOnMainThreadException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * 根据天气描述获取天气图标
	 * 
	 * @param weather_Detail
	 *            天气描述
	 */
	public static int getIcon(String weather_Detail) throws Exception {
		// Only the first four characters are matched, so a longer description like "小雨转晴到多云" is
		// tested as "小雨转晴".
		if (weather_Detail != null && weather_Detail.length() >= 4) {
			weather_Detail = weather_Detail.substring(0, 4);
		}

		// Null or empty input falls back to 多云, which ends as the cloudy icon.
		if ((weather_Detail == null) || ("".equals(weather_Detail))) {
			weather_Detail = "多云";
		}

		// Starts as overcast_sky when nothing matches. The checks run in order and a later match
		// overwrites an earlier one: "小雨转晴" first sets sunny, then 小雨 sets rain_s, which is
		// returned; likewise 雷阵雨 first matches 阵雨 and then thunder_shower.
		int weather_id = R.drawable.overcast_sky;
		if (weather_Detail.contains("晴"))
			weather_id = R.drawable.sunny;
		if (weather_Detail.contains("暴雪"))
			weather_id = R.drawable.snow_x;
		if (weather_Detail.contains("大雪"))
			weather_id = R.drawable.snow_l;
		if (weather_Detail.contains("中雪"))
			weather_id = R.drawable.snow_m;
		if (weather_Detail.contains("小雪"))
			weather_id = R.drawable.snow_s;
		if (weather_Detail.contains("暴雨"))
			weather_id = R.drawable.rain_x;
		if (weather_Detail.contains("大雨"))
			weather_id = R.drawable.rain_l;
		if (weather_Detail.contains("中雨"))
			weather_id = R.drawable.rain_m;
		if (weather_Detail.contains("小雨"))
			weather_id = R.drawable.rain_s;
		if (weather_Detail.contains("浮尘"))
			weather_id = R.drawable.fly_ash;
		if (weather_Detail.contains("阵雨"))
			weather_id = R.drawable.shower;
		if (weather_Detail.contains("雷阵雨"))
			weather_id = R.drawable.thunder_shower;
		if (weather_Detail.contains("台风"))
			weather_id = R.drawable.typoon;
		if (weather_Detail.contains("浓雾"))
			weather_id = R.drawable.foggy;
		if (weather_Detail.contains("霜冻"))
			weather_id = R.drawable.frost;
		if (weather_Detail.contains("冰雹"))
			weather_id = R.drawable.hail;
		if (weather_Detail.contains("阴天"))
			weather_id = R.drawable.overcast_sky;
		if (weather_Detail.contains("多云"))
			weather_id = R.drawable.cloudy;
		if (weather_Detail.contains("雨夹雪"))
			weather_id = R.drawable.rain_snow;
		if (weather_Detail.contains("冰雨"))
			weather_id = R.drawable.ice_rain;
		return weather_id;

	}

}
