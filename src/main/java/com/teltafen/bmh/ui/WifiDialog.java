/*
 * Shows a system-alert dialog that lists scanned Wi-Fi networks, toggles Wi-Fi, and connects to a
 * chosen network through WifiHelper. The constructor wires the views, builds the list, and
 * registers two receivers, which dismiss unregisters. loadWifiList inflates one row per scan
 * result and stores each row's security type in a view tag for its click handler. That handler
 * opens the detail dialog for the connected network, connects directly to open or saved networks,
 * or hands off to WifiKeyDialog for a password. Connectivity broadcasts rebuild the list, and a
 * close broadcast dismisses the dialog.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.util.WifiBroadcastReceiver;
import com.teltafen.bmh.util.WifiHelper;

import java.util.List;

/**
 * wifi管理主界面
 *
 */
public class WifiDialog extends Dialog {
    private Context mContext;
    private Resources mRes;
    private LayoutInflater mInflater;

    private LinearLayout ll_wifi_list;
    private ImageView iv_switch_bg, iv_flush_bg;
    private ImageView iv_switch;
    private WifiBroadcastReceiver wbr;
    private WifiManager wifiManager;
    private WifiHelper mWifiHelper;
    /**
     * Replaced on each list load; it holds the results behind the rows currently shown.
     */
    List<ScanResult> wifList;
    private PackageManager packageManager;
    /**
     * Shared by all instances; it is set true on construction rather than on show(), and cleared
     * in dismiss().
     */
    public static boolean isShowing = false;

    public WifiDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        mRes = mContext.getResources();
        mWifiHelper = new WifiHelper(mContext);
        mInflater = LayoutInflater.from(mContext);

        packageManager = mContext.getPackageManager();
        // The layout must be set before loadView, since its findViewById lookups would otherwise
        // find nothing.
        setContentView(R.layout.system_main);
        // TYPE_SYSTEM_ALERT lets the dialog appear when it is built from a non-activity context
        // such as a service.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        IntentFilter wifiOpenIF = new IntentFilter();
        wifiOpenIF.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiOpenIF.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiOpenIF.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiOpenIF.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // The receiver field is already non-null here because field initializers run before the
        // constructor body.
        mContext.registerReceiver(wifiOpenBroadcastReceiver, wifiOpenIF);

        // A failure while building the views or list is only logged, so the close receiver below
        // is still registered.
        try {
            loadView();
            loadWifiList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isShowing = true;
        IntentFilter dialogIF = new IntentFilter();
        dialogIF.addAction(HomeService.ACTION_DIALOG_CLOSE);
        mContext.registerReceiver(dialogCloseBroadcastReceiver, dialogIF);
    }

    /**
     * Both receivers are registered in the constructor, and each unregister is wrapped in its own
     * try.
     */
    @Override
    public void dismiss() {
        isShowing = false;
        // A second dismiss, for example from the close broadcast after a manual dismiss, throws on
        // unregister; catching it keeps super.dismiss reachable.
        try {
            mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mContext.unregisterReceiver(wifiOpenBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }

    /**
     * Called again from the connectivity receiver; each call re-finds the views, resets the switch
     * image and replaces the click listeners.
     */
    private void loadView() {
        ll_wifi_list = (LinearLayout) findViewById(R.id.ll_wifi_list);
        iv_switch_bg = (ImageView) findViewById(R.id.iv_switch_bg);
        iv_switch = (ImageView) findViewById(R.id.iv_switch);
        iv_flush_bg = (ImageView) findViewById(R.id.iv_flush_bg);
        if (mWifiHelper.getWifiState()) {
            iv_switch.setBackgroundResource(R.drawable.desk_screen_open);
        } else {
            iv_switch.setBackgroundResource(R.drawable.desk_screen_close);
        }

        // The icon is changed before the helper toggles Wi-Fi, and switching off clears the rows
        // at once. Switching on adds no rows here; they appear on a later connectivity broadcast
        // or refresh click.
        iv_switch_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mWifiHelper.getWifiState()) {
                    iv_switch.setBackgroundResource(R.drawable.desk_screen_open);
                    mWifiHelper.openWifi();
                } else {
                    iv_switch.setBackgroundResource(R.drawable.desk_screen_close);
                    mWifiHelper.closeWifi();
                    ll_wifi_list.removeAllViews();
                }
            }
        });
        iv_flush_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWifiList();
            }
        });
    }

    /**
     * A null list is only logged and leaves any existing rows in place; otherwise all rows are
     * rebuilt from scratch.
     */
    private void loadWifiList() {
        mWifiHelper.startScan();
        wifList = mWifiHelper.getWifiList();
        if (wifList == null) {
            Log.i("t", "wifi未打开！");
        } else {
            ll_wifi_list.removeAllViews();
            // getDimension returns pixels as a float, and the cast truncates them to whole pixels.
            int width = (int) mContext.getResources().getDimension(R.dimen.wifi_list_item_bg_width);
            int height = (int) mContext.getResources().getDimension(R.dimen.wifi_list_item_bg_height);
            for (int i = 0; i < wifList.size(); i++) {
                ScanResult scanResult = wifList.get(i);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        width, height);
                llp.setMargins(0, 0, 0, 0);
                // The row is inflated without a parent, so its size comes from llp when it is
                // added at the end of the loop.
                View view = mInflater.inflate(R.layout.wifi_list_item, null);
                TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                tv_name.setText(scanResult.SSID);
                TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
                ImageView iv_locked = (ImageView) view
                        .findViewById(R.id.iv_locked);
                Log.i(scanResult.SSID, scanResult.capabilities);
                // The tag is the security type that CreateWifiInfo receives later: 1 open, 2 WEP,
                // 3 WPA family. WPA2 is tested before WPA because "WPA2" also contains "WPA"; both
                // map to 3. A network that names none of them counts as open.
                tv_type.setTag(1);
                if (scanResult.capabilities.contains("WEP")) {
                    tv_type.setText("WEP");
                    tv_type.setTag(2);
                    iv_locked.setBackgroundResource(R.drawable.wifi_locked);
                } else if (scanResult.capabilities.contains("WPA2")) {
                    // For example, "[WPA2-PSK-CCMP][ESS]" takes this branch: text "WPA/WP2", tag
                    // 3, locked icon.
                    tv_type.setText("WPA/WP2");
                    tv_type.setTag(3);
                    iv_locked.setBackgroundResource(R.drawable.wifi_locked);
                } else if (scanResult.capabilities.contains("WPA")) {
                    tv_type.setText("WPA");
                    tv_type.setTag(3);
                    iv_locked.setBackgroundResource(R.drawable.wifi_locked);
                } else if (scanResult.capabilities.contains("[ESS]")) {
                    tv_type.setText("");
                    tv_type.setTag(1);
                    iv_locked.setBackgroundResource(R.drawable.wifi_unlocked);
                }
                // These labels overwrite the security text but not the tag, which is why the click
                // handler reads the tag. The connected label, checked last, wins over the saved
                // one.
                if (mWifiHelper.IsSSIDExsits(scanResult.SSID)) {
                    tv_type.setText("已保存");
                }
                if (scanResult.SSID.equals(mWifiHelper.getSSID())) {
                    tv_type.setText("已连接");
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View childView) {
                        // The views are looked up from the clicked row itself, so each handler
                        // reads its own row's name and tag.
                        TextView tv_name = (TextView) childView
                                .findViewById(R.id.tv_name);
                        TextView tv_type = (TextView) childView
                                .findViewById(R.id.tv_type);
                        TextView tv_state = (TextView) childView
                                .findViewById(R.id.tv_state);
                        String wifiName = tv_name.getText().toString();
                        try {
                            // The connected network is recognised by its displayed name equalling
                            // the helper's current SSID.
                            if (tv_name.getText().toString()
                                    .equals(mWifiHelper.getSSID())) {
                                // The static name is assigned before the dialog is constructed, as
                                // with WifiKeyDialog below.
                                WifiDetailDialog.wifiName = wifiName;
                                WifiDetailDialog detailDialog = new WifiDetailDialog(
                                        mContext, R.style.Translucent_Custom);
                                detailDialog.setNetWorkId(mWifiHelper
                                        .getNetworkId());
                                detailDialog.show();
                            } else {
                                // The tag is an Integer set during row building; toString and
                                // parseInt turn it back into 1, 2 or 3.
                                int wifiType = Integer.parseInt(tv_type.getTag().toString());
                                if (wifiType == 1) {
                                    mWifiHelper.addNetwork(mWifiHelper
                                            .CreateWifiInfo(wifiName, "fff", 1));
                                    tv_state.setVisibility(View.VISIBLE);
                                } else if (mWifiHelper.IsSSIDExsits(wifiName)) {
                                    Log.e("t=", "ok");
                                    // A saved network is re-added from its stored configuration;
                                    // if addNetwork returns false, the user is asked for a key
                                    // instead.
                                    boolean flag = mWifiHelper.addNetwork(mWifiHelper.IsExsits(wifiName));
                                    tv_state.setVisibility(View.VISIBLE);
                                    if (!flag) {
                                        WifiKeyDialog.wifiName = wifiName;
                                        WifiKeyDialog.wifiType = wifiType;
                                        WifiKeyDialog keyDialog = new WifiKeyDialog(
                                                mContext,
                                                R.style.Translucent_Custom);
                                        keyDialog.show();
                                    }
                                } else {
                                    // The static name and type must be set before construction,
                                    // because WifiKeyDialog reads them in its constructor.
                                    WifiKeyDialog.wifiName = wifiName;
                                    WifiKeyDialog.wifiType = wifiType;
                                    WifiKeyDialog keyDialog = new WifiKeyDialog(
                                            mContext,
                                            R.style.Translucent_Custom);
                                    keyDialog.show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View childView, boolean hasFocus) {
                        LinearLayout ll_focused = (LinearLayout) childView.findViewById(R.id.ll_focused);
                        if (hasFocus) {
                            ll_focused.setBackgroundResource(R.drawable.wifi_list_bg_focus);
                        } else {
                            // Resource id 0 removes the focus background.
                            ll_focused.setBackgroundResource(0);
                        }
                    }
                });

                ll_wifi_list.addView(view, llp);
            }
        }
    }

    //判断wifi是否打开
    protected BroadcastReceiver wifiOpenBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = (NetworkInfo) intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A fresh helper replaces the old one, so the later Wi-Fi calls in this dialog
                    // use it.
                    mWifiHelper = new WifiHelper(mContext);
                    if (networkInfo.isConnected()) {
                        // wifi打开就添加监听
                        loadView();
                        loadWifiList();
                    } else {
                        loadWifiList();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    protected BroadcastReceiver dialogCloseBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DPAD_LEFT moves focus to the switch; the event still goes to super, so default key
        // handling continues.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                iv_switch_bg.requestFocus();
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
