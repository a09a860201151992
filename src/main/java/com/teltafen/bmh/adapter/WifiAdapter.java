/*
 * Lists Wi-Fi scan results, showing each network's SSID, a security label, a lock icon and an
 * out-of-range note. The security type is also stored as an Integer tag on the label view.
 */
package com.teltafen.bmh.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltafen.bmh.R;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<ScanResult> wifList;
	Context mContext;
	
	public WifiAdapter(Context context, List<ScanResult> list) {
		inflater = LayoutInflater.from(context);
		wifList = list;
		mContext=context;
	}

	@Override
	public int getCount() {
		return wifList.size();
	}

	/**
	 * Returns the position rather than the ScanResult, so callers look the result up in their own
	 * list.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view=inflater.inflate(R.layout.wifi_list_item, null);
		
		int width=(int)mContext.getResources().getDimension(R.dimen.wifi_list_item_bg_width);
		int height=(int)mContext.getResources().getDimension(R.dimen.wifi_list_item_bg_height);
		AbsListView.LayoutParams params=new AbsListView.LayoutParams(width, height);
		view.setLayoutParams(params);
		
		ScanResult scanResult = wifList.get(position);

		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_name.setText(scanResult.SSID);

		TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
		ImageView iv_locked=(ImageView) view.findViewById(R.id.iv_locked);
		
		Log.e(scanResult.SSID,scanResult.capabilities);
		
		// WEP is checked first, then "WPA2" before "WPA", because a string containing WPA2 also
		// contains WPA. Tags are 1 for open, 2 for WEP and 3 for WPA or WPA2. A result matching
		// none of the four keeps the layout's defaults and gets no tag.
		if(scanResult.capabilities.contains("WEP")){
			tv_type.setText("WEP");
			tv_type.setTag(2);
			iv_locked.setBackgroundResource(R.drawable.wifi_locked);
		}else if(scanResult.capabilities.contains("WPA2")){
			tv_type.setText("WPA/WP2");
			tv_type.setTag(3);
			iv_locked.setBackgroundResource(R.drawable.wifi_locked);
		}else if(scanResult.capabilities.contains("WPA")){
			tv_type.setText("WPA");
			tv_type.setTag(3);
			iv_locked.setBackgroundResource(R.drawable.wifi_locked);
		}else if(scanResult.capabilities.contains("[ESS]")){
			tv_type.setText("");
			tv_type.setTag(1);
			iv_locked.setBackgroundResource(R.drawable.wifi_unlocked);
		}
		// level is in dBm and negative. Only values within 10 of zero get the out-of-range text,
		// which replaces the security label: -5 gives 5 < 10, while -60 keeps its label.
		if(Math.abs(scanResult.level)<10){
			tv_type.setText("不在范围内");
		}

		return view;
	}

}
