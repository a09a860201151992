/*
 * Tests WifiDialog, which MenuDialog's system item opens when no settings activity can start, and
 * the WifiKeyDialog and WifiDetailDialog it leads to. device() gives ShadowWifiManager six scan
 * results with different capabilities, saves Office and Net, enables Net and reports it as
 * connected with a MAC address. Every interaction goes through press(): focus a view, then send
 * DPAD_CENTER as the remote does.
 */
package com.teltafen.bmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.teltafen.bmh.ui.MenuDialog;
import com.teltafen.bmh.ui.WifiDetailDialog;
import com.teltafen.bmh.ui.WifiDialog;
import com.teltafen.bmh.ui.WifiKeyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

/** Wi-Fi settings: WifiDialog as the menu's system item opens it, and its two dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WifiDialogTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final ShadowWifiManager device = shadowOf(wm);
	private AndroidHost host;
	/**
	 * Network ids returned by addNetwork, used to check which networks end up enabled.
	 */
	private int officeId, netId;

	@Before
	public void device() {
		host = new AndroidHost();
		// The capabilities give open, WPA2, WEP and WPA rows; Office and Net are also saved and
		// show that state instead of a type.
		device.setScanResults(Arrays.asList(scan("Cafe", "[ESS]"), scan("Home", "[WPA2-PSK-CCMP][ESS]"),
				scan("Old", "[WEP][ESS]"), scan("Lab", "[WPA-PSK-TKIP][ESS]"),
				scan("Office", "[WPA2-PSK-CCMP][ESS]"), scan("Net", "[WPA2-PSK-CCMP][ESS]")));
		officeId = wm.addNetwork(saved("Office", "office-key"));
		netId = wm.addNetwork(saved("Net", "net-key"));
		// Net is enabled and reported as the connection, so its row reads as connected and opens
		// the details.
		wm.enableNetwork(netId, true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Net");
		shadowOf(info).setNetworkId(netId);
		shadowOf(info).setMacAddress("00:11:22:aa:bb:cc");
		device.setConnectionInfo(info);
	}

	@Test
	public void listShowsTypeLockAndStateAndTheSwitchTurnsWifiOnAndOff() {
		// settings open: the menu hands over to them, no WifiDialog
		shadowOf(app).checkActivities(false);
		// With checkActivities(false), the settings intent starts even though nothing resolves it,
		// so the menu hands over to settings.
		MenuDialog menu = new MenuDialog(app, R.style.Translucent_Custom);
		menu.show();
		press(menu, menu.findViewById(R.id.iv_system_bg));
		assertEquals(Settings.ACTION_SETTINGS, host.startedActivities.get(0).getAction());
		assertFalse(ShadowDialog.getLatestDialog() instanceof WifiDialog);

		WifiDialog d = openWifi();
		assertRow(d, "Cafe", "", R.drawable.wifi_unlocked);
		assertRow(d, "Home", "WPA/WP2", R.drawable.wifi_locked);
		assertRow(d, "Old", "WEP", R.drawable.wifi_locked);
		assertRow(d, "Lab", "WPA", R.drawable.wifi_locked);
		assertRow(d, "Office", "已保存", R.drawable.wifi_locked);
		assertRow(d, "Net", "已连接", R.drawable.wifi_locked);

		// Turning Wi-Fi off empties the list.
		press(d, d.findViewById(R.id.iv_switch_bg));
		assertFalse(wm.isWifiEnabled());
		assertEquals(0, list(d).getChildCount());
		d.dismiss();

		d = openWifi();
		// A dialog reopened while Wi-Fi is off also starts empty.
		assertEquals(0, list(d).getChildCount());
		press(d, d.findViewById(R.id.iv_switch_bg));
		assertTrue(wm.isWifiEnabled());
		// After turning Wi-Fi back on, flush lists all six scan results again.
		press(d, d.findViewById(R.id.iv_flush_bg));
		assertEquals(6, list(d).getChildCount());
	}

	@Test
	public void openSavedAndKeyedNetworksConnectAsTheirTypeAsks() {
		WifiDialog d = openWifi();
		press(d, row(d, "Cafe"));
		WifiConfiguration open = enabled();
		assertEquals("\"Cafe\"", open.SSID);
		// An open network connects with key management NONE and no key dialog.
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(View.VISIBLE, row(d, "Cafe").findViewById(R.id.tv_state).getVisibility());

		press(d, row(d, "Office"));
		// A saved network reuses its stored key, so no WifiKeyDialog opens.
		assertEquals("\"Office\"", enabled().SSID);
		assertEquals("\"office-key\"", enabled().preSharedKey);
		assertFalse(ShadowDialog.getLatestDialog() instanceof WifiKeyDialog);

		enterKey(d, "Home", "home-key");
		assertEquals("\"Home\"", enabled().SSID);
		assertEquals("\"home-key\"", enabled().preSharedKey);
		assertTrue(enabled().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		enterKey(d, "Old", "wep-key");
		assertEquals("\"Old\"", enabled().SSID);
		// A WEP key goes into wepKeys[0], quoted, and preSharedKey stays null.
		assertEquals("\"wep-key\"", enabled().wepKeys[0]);
		assertNull(enabled().preSharedKey);
	}

	@Test
	public void connectedNetworkShowsItsDetailsAndDisconnects() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = ip(192, 168, 1, 23);
		dhcp.netmask = ip(255, 255, 255, 0);
		dhcp.gateway = ip(192, 168, 1, 1);
		dhcp.dns1 = ip(8, 8, 4, 4);
		device.setDhcpInfo(dhcp);
		WifiDialog d = openWifi();
		press(d, row(d, "Net"));

		Dialog detail = ShadowDialog.getLatestDialog();
		assertTrue(detail instanceof WifiDetailDialog && detail.isShowing());
		assertEquals("Net", text(detail, R.id.tv_title));
		assertEquals("192.168.1.23", text(detail, R.id.tv_ip_address));
		assertEquals("255.255.255.0", text(detail, R.id.tv_ip_child));
		assertEquals("192.168.1.1", text(detail, R.id.tv_net_gateway));
		assertEquals("8.8.4.4", text(detail, R.id.tv_dns));
		assertEquals("00:11:22:aa:bb:cc", text(detail, R.id.tv_mac));

		press(detail, detail.findViewById(R.id.iv_disconnect));
		// Disconnect disables Net and closes the details dialog.
		assertFalse(device.isNetworkEnabled(netId));
		assertFalse(detail.isShowing());
	}

	@Test
	public void savedNetworkThatCannotBeAddedAsksForAKey() {
		// addNetwork fails from now on, so the saved Office network cannot be used and a key is
		// asked for.
		device.setAddNetworkFailure();
		WifiDialog d = openWifi();
		press(d, row(d, "Office"));
		Dialog key = ShadowDialog.getLatestDialog();
		assertTrue(key instanceof WifiKeyDialog && key.isShowing());
		assertEquals("Office", text(key, R.id.tv_title));
		assertFalse(device.isNetworkEnabled(officeId));
	}

	/** The menu's system item where no settings activity can open: it falls back to WifiDialog. */
	private WifiDialog openWifi() {
		// checkActivities(true) makes starting an unresolved activity fail, which sends the menu
		// to its WifiDialog fallback.
		shadowOf(app).checkActivities(true);
		MenuDialog menu = new MenuDialog(app, R.style.Translucent_Custom);
		menu.show();
		press(menu, menu.findViewById(R.id.iv_system_bg));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof WifiDialog && d.isShowing());
		return (WifiDialog) d;
	}

	/** The remote: focus the view, then press and release OK. */
	private void press(Dialog d, View v) {
		// Lets pending main-thread work run before focusing, so the view exists and can take
		// focus.
		host.run(100);
		// Focus must succeed; otherwise OK would act on whatever view already had it.
		assertTrue(v.requestFocus());
		host.key(d, KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(100);
	}

	private void enterKey(WifiDialog d, String ssid, String key) {
		press(d, row(d, ssid));
		Dialog k = ShadowDialog.getLatestDialog();
		assertTrue(k instanceof WifiKeyDialog && k.isShowing());
		assertEquals(ssid, text(k, R.id.tv_title));
		EditText et = (EditText) k.findViewById(R.id.et_key);
		et.setText(key);
		// DONE submits the key, as the remote's keyboard would.
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.run(100);
		assertFalse(k.isShowing());
		assertFalse(ShadowToast.getTextOfLatestToast().contains(key)); // the key is not shown
	}

	private WifiConfiguration enabled() {
		// getLastEnabledNetwork returns a pair whose first value is the network id.
		return device.getWifiConfiguration(device.getLastEnabledNetwork().first);
	}

	private void assertRow(WifiDialog d, String ssid, String type, int lock) {
		View row = row(d, ssid);
		assertEquals(type, ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
		// Compares the resource id the lock icon was created from, rather than the image itself.
		assertEquals(lock, shadowOf(row.findViewById(R.id.iv_locked).getBackground()).getCreatedFromResId());
	}

	private static ViewGroup list(Dialog d) {
		return (ViewGroup) d.findViewById(R.id.ll_wifi_list);
	}

	private static View row(Dialog d, String ssid) {
		ViewGroup list = list(d);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (ssid.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
				return row;
			}
		}
		// Fails with the missing SSID instead of returning null.
		throw new AssertionError("no row " + ssid);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static int ip(int a, int b, int c, int d) {
		return a | b << 8 | c << 16 | d << 24;
	}

	private static ScanResult scan(String ssid, String capabilities) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.capabilities = capabilities;
		r.level = -50;
		return r;
	}

	private static WifiConfiguration saved(String ssid, String key) {
		WifiConfiguration c = new WifiConfiguration();
		// WifiConfiguration keeps the SSID and key in double quotes, which is also how the connect
		// assertions compare them.
		c.SSID = "\"" + ssid + "\"";
		c.preSharedKey = "\"" + key + "\"";
		c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		return c;
	}
}
