/*
 * Shows network details from WifiHelper (IP address, netmask, gateway, DNS and MAC) under the
 * static wifiName title. It also has a button that disconnects the network given by setNetWorkId.
 * The fields are filled once during construction, so wifiName must be set beforehand. A close
 * broadcast dismisses the dialog.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.util.WifiHelper;

public class WifiDetailDialog extends Dialog {

	private WifiHelper								mWifiHelper;
	private Context									mContext	= null;
	public static String							wifiName;
	public static boolean							isShowing=false;

	protected BroadcastReceiver	dialogCloseBroadcastReceiver	= new BroadcastReceiver() {
																		@Override
																		public void onReceive(
																				Context context,
																				Intent intent) {
																			dismiss();
																		}
																	};
	/**
	 * Must be set through setNetWorkId before the disconnect button is used; otherwise it is 0.
	 */
	private int netWorkId;
	
	public void setNetWorkId(int netWorkId) {
		this.netWorkId = netWorkId;
	}
	
	public WifiDetailDialog(Context context, int theme) {
		super(context, theme);
		mContext=context;
		mWifiHelper=new WifiHelper(context);
		setContentView(R.layout.wifi_detail_dialog);
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		loadView();
		isShowing=true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(HomeService.ACTION_DIALOG_CLOSE);
		mContext.registerReceiver(dialogCloseBroadcastReceiver, filter);
	}

	@Override
	public void dismiss() {
		isShowing=false;
		// Guarded because unregisterReceiver throws if the receiver is already unregistered, e.g.
		// when dismiss runs twice.
		try {
			mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dismiss();
	}

	private void loadView() {
		ImageView iv_disconnect=(ImageView) findViewById(R.id.iv_disconnect);
		TextView tv_ip_address=(TextView) findViewById(R.id.tv_ip_address);
		TextView tv_ip_child=(TextView) findViewById(R.id.tv_ip_child);
		TextView tv_net_gateway=(TextView) findViewById(R.id.tv_net_gateway);
		TextView tv_dns=(TextView) findViewById(R.id.tv_dns);
		TextView tv_mac=(TextView) findViewById(R.id.tv_mac);
		
		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText(wifiName);
		
		// Concatenating with "" turns each helper result into text, so a null result shows as
		// "null".
		tv_ip_address.setText(mWifiHelper.getIPAddress()+"");
		tv_ip_child.setText(mWifiHelper.getNetmask()+"");
		tv_net_gateway.setText(mWifiHelper.getGateway()+"");
		tv_dns.setText(mWifiHelper.getDNS()+"");
		tv_mac.setText(mWifiHelper.getMacAddress()+"");
		
		iv_disconnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mWifiHelper.disconnectWifi(netWorkId);
				// cancel ends in dismiss, so isShowing is cleared and the close receiver is
				// unregistered.
				cancel();
			}
		});	
	}
}
