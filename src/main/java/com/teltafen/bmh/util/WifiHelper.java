/*
 * Thin layer over WifiManager for turning Wi-Fi on or off, scanning, finding saved networks by
 * SSID, building and joining configurations, and reading the current connection's addresses. Saved
 * SSIDs are compared in their quoted form, and IPv4 values from DHCP are converted to dotted text.
 * The static showNetState picks a network icon using ConnectivityManager and, for Wi-Fi, the
 * signal level.
 */
package com.teltafen.bmh.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.teltafen.bmh.R;

import java.util.List;

/** wifi管理帮助类 */
public class WifiHelper {
	/** 信号由弱到强的网络图标 */
	private static final int[] NET_STATE = { R.drawable.net_state_01, R.drawable.net_state_02,
			R.drawable.net_state_03, R.drawable.net_state_04 };
	private WifiManager mWifiManager;

	public WifiHelper(Context context) {
		// The WifiManager is taken from the application context so the helper does not keep a
		// reference to an activity.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** wifi是否打开 */
	public boolean getWifiState() {
		return mWifiManager.isWifiEnabled();
	}

	public void openWifi() {
		mWifiManager.setWifiEnabled(true);
	}

	public void closeWifi() {
		mWifiManager.setWifiEnabled(false);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/** 扫描结果, wifi未打开时为 null */
	public List<ScanResult> getWifiList() {
		return mWifiManager.isWifiEnabled() ? mWifiManager.getScanResults() : null;
	}

	/** 是否已保存该网络 */
	public boolean IsSSIDExsits(String SSID) {
		return IsExsits(SSID) != null;
	}

	/** 已保存的网络配置, 没有则为 null */
	public WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Configured networks store the SSID wrapped in double quotes, so the bare name is
				// quoted before comparing; for example, Home matches "Home".
				if (("\"" + SSID + "\"").equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	/** 当前连接的SSID, 不带引号 */
	public String getSSID() {
		String ssid = mWifiManager.getConnectionInfo().getSSID();
		// Quotes are stripped only when both ends have one; any other value is returned unchanged.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public int getNetworkId() {
		return mWifiManager.getConnectionInfo().getNetworkId();
	}

	/** 添加并连接网络, 失败返回 false */
	public boolean addNetwork(WifiConfiguration wcg) {
		if (wcg == null) {
			return false;
		}
		int netId = mWifiManager.addNetwork(wcg);
		// addNetwork returns −1 on failure; enableNetwork is called with disableOthers set to
		// true, so the system switches to this network.
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}

	/** 创建网络配置, type: 1 无密码, 2 WEP, 3 WPA */
	public WifiConfiguration CreateWifiInfo(String SSID, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		// Any saved configuration with the same SSID is removed right here, before the new one is
		// added, so the new one replaces it instead of being stored as a duplicate.
		WifiConfiguration old = IsExsits(SSID);
		if (old != null) {
			mWifiManager.removeNetwork(old.networkId);
		}
		if (type == 2) {
			// WEP keys, like the SSID, are quoted so the system reads them as text, and both open
			// and shared authentication are allowed.
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 3) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	public String getIPAddress() {
		return intToIp(getDhcpInfo().ipAddress);
	}

	public String getNetmask() {
		return intToIp(getDhcpInfo().netmask);
	}

	public String getGateway() {
		return intToIp(getDhcpInfo().gateway);
	}

	public String getDNS() {
		return intToIp(getDhcpInfo().dns1);
	}

	public String getMacAddress() {
		return mWifiManager.getConnectionInfo().getMacAddress();
	}

	/** 断开网络 */
	public void disconnectWifi(int netId) {
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}

	private DhcpInfo getDhcpInfo() {
		DhcpInfo info = mWifiManager.getDhcpInfo();
		// When DhcpInfo is missing, an empty one is used so the address getters still return a
		// string.
		return info != null ? info : new DhcpInfo();
	}

	private static String intToIp(int i) {
		// The int holds the address in little-endian order, so its lowest byte is the first octet;
		// for example, 0x0100A8C0 gives 192.168.0.1.
		return (i & 0xFF) + "." + (i >> 8 & 0xFF) + "." + (i >> 16 & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	/** 显示网络状态图标: wifi按信号强度, 其他网络, 无网络 */
	public static void showNetState(Context context, ImageView iv_net) {
		if (iv_net == null) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		int resId = R.drawable.wifi_disconnect;
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// calculateSignalLevel maps the RSSI to 0..3 for the four icons, which indexes
				// NET_STATE directly; weaker signals pick the earlier icons.
				resId = NET_STATE[WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), NET_STATE.length)];
			} else {
				resId = R.drawable.home_net_state;
			}
		}
		iv_net.setBackgroundResource(resId);
	}
}
