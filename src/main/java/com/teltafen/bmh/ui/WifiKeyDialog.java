/*
 * Asks for a Wi-Fi password and connects with it, using the network name and security type left in
 * static fields by WifiDialog. Those fields must be set before construction, because the
 * constructor's loadView puts the name in the title. Confirming with the keyboard's done action
 * builds a configuration through WifiHelper, adds it and dismisses the dialog. A close broadcast
 * also dismisses it.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.bmh.R;
import com.teltafen.bmh.util.WifiHelper;

/**
 * wifi密码输入界面
 *
 */
public class WifiKeyDialog extends Dialog {
    private WifiHelper mWifiHelper;
    private Context mContext;
    private EditText et_key;
    public static String wifiName;
    /**
     * Security type code as read from WifiDialog's row tag: 1 open, 2 WEP, 3 WPA family.
     */
    public static int wifiType;

    public static boolean isShowing = false;

    public WifiKeyDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        mWifiHelper = new WifiHelper(mContext);
        setContentView(R.layout.wifi_key_dialog);
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        loadView();
        isShowing = true;
        IntentFilter dialogIF = new IntentFilter();
        dialogIF.addAction(HomeService.ACTION_DIALOG_CLOSE);
        // The registration is paired with the unregister in dismiss.
        mContext.registerReceiver(dialogCloseBroadcastReceiver, dialogIF);
    }

    @Override
    public void dismiss() {
        isShowing = false;
        // Unregistering a second time throws; catching it lets a repeated dismiss still reach
        // super.dismiss.
        try {
            mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }

    private void loadView() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(wifiName);
        et_key = (EditText) findViewById(R.id.et_key);
        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Returning false leaves the default editor handling, such as hiding the keyboard,
                // in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.i("t=", "正在联接WIFI。。。");
                    connectToWifi();
                }
                return false;
            }
        });

        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility, so it is shown here when hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void connectToWifi() {
        // The key is passed as typed, so an empty field yields an empty password.
        String key = et_key.getText().toString();
        Toast.makeText(
                mContext,
                wifiName + "---" + wifiType, Toast.LENGTH_LONG).show();
        mWifiHelper.addNetwork(mWifiHelper.CreateWifiInfo(wifiName, key,
                wifiType));
        // Dismissing right after addNetwork closes the dialog whatever addNetwork returns.
        dismiss();
    }

    protected BroadcastReceiver dialogCloseBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }

    };
}
