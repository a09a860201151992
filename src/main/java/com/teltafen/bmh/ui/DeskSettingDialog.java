/*
 * Shows a system-alert settings dialog with a screen-saver switch and an update check. The
 * constructor inflates the layout, reads the saved switch state into the static screenOpen flag,
 * and registers a receiver so that a HomeService close broadcast dismisses the dialog. Tapping the
 * switch flips screenOpen, starts or stops ScreenProtectService and writes the new state back to
 * the "Setting" preferences. The update check runs on a worker thread and reports back through
 * mHandler, which either opens UpdateDialog or shows a hint in tv_toast.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.VersionInfo;
import com.teltafen.bmh.net.NetHelper;
import com.teltafen.bmh.util.CommonUtil;
import com.teltafen.bmh.util.ScreenProtectService;

/**
 *
 * 桌面设置对话框
 *
 */
public class DeskSettingDialog extends Dialog {

    /**
     * Message codes that the checkForUpdate worker thread puts in msg.what and that mHandler
     * switches on.
     */
    public static final int HAS_NEW_VERSION = 0;
    public static final int NO_NEW_VERSION = 1;
    public static final int NET_MISTAKE = 2;

    private Context mContext;
    private Resources mRes;

    private ImageView iv_switch;

    private ImageView iv_switch_bg;
    private ImageView iv_check_update_bg;

    private TextView tv_toast;

    /**
     * Static, so every instance shares one switch state, and readScreenSettting overwrites it from
     * preferences whenever a dialog is built.
     */
    private static boolean screenOpen = false;


    /**
     * Set in the constructor rather than in show(), so it is true from construction until
     * dismiss().
     */
    public static boolean isShowing=false;

    private static final String NET_MISTAKE_HINT = "网络异常！！！";
    private static final String NO_NEW_VERSION_HINT = "暂未发现新版本！！！";

    public DeskSettingDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        mRes = context.getResources();
        setContentView(R.layout.desksetting_main);
        // A system-alert window type lets the dialog be shown from a context that is not an
        // activity.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        loadView();
        isShowing=true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(HomeService.ACTION_DIALOG_CLOSE);
        // Registered here and unregistered in dismiss(); a second dismiss() finds it gone.
        mContext.registerReceiver(dialogCloseBroadcastReceiver, filter);
    }

    @Override
    public void dismiss() {
        isShowing=false;
        // The catch lets super.dismiss() still run if unregisterReceiver throws, so the dialog
        // closes either way.
        try {
            mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the dialog. Worker-thread results therefore land on that thread, where touching
     * views is allowed.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HAS_NEW_VERSION:
                    String new_version = msg.obj.toString();
                    Log.i("","正在进入更新页！！！＝"+new_version);
                    // msg.obj holds versionName + "<>" + apkUrl. It reaches UpdateDialog through a
                    // static field with an "update=" prefix, and that field is set before the
                    // UpdateDialog is built and shown.
                    UpdateDialog.version_new="update="+new_version;
                    // 进入更新页面
                    UpdateDialog updateDialog=new UpdateDialog(mContext, R.style.Translucent_Custom);
                    updateDialog.show();
                    // cancel() ends in the overridden dismiss(), which also unregisters the close
                    // receiver.
                    cancel();
                    break;
                case NO_NEW_VERSION:
                    tv_toast.setText(NO_NEW_VERSION_HINT);
                    break;
                case NET_MISTAKE:
                    tv_toast.setText(NET_MISTAKE_HINT);
                    break;
            }
        }
    };

    /**
     * 加载界面
     */
    private void loadView() {
        tv_toast = (TextView) findViewById(R.id.tv_toast);

        iv_switch_bg = (ImageView)findViewById(R.id.iv_switch_bg);
        iv_check_update_bg = (ImageView)findViewById(R.id.iv_check_update_bg);
        iv_switch = (ImageView)findViewById(R.id.iv_switch);
        // 根据获取到的开关状态设置屏保开关的图片
        boolean is_open = readScreenSettting();

        // Only the icon is set here; the service is not started or stopped until the user taps the
        // switch.
        if(is_open){
            iv_switch.setBackgroundResource(R.drawable.desk_screen_open);
        }else{
            iv_switch.setBackgroundResource(R.drawable.desk_screen_close);
        }

        iv_switch_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch reads the shared screenOpen, so each tap moves to the opposite of the
                // last read or saved state.
                if(!screenOpen){    // 关-＞开
                    iv_switch.setBackgroundResource(R.drawable.desk_screen_open);
                    screenOpen = true;
                    CommonUtil.continueScreenProtect();
                    openScreenProtector();
                }else{
                    iv_switch.setBackgroundResource(R.drawable.desk_screen_close);
                    screenOpen = false;
                    stopScreenProtector();
                }
                // Saved after either branch, so the preference matches screenOpen once the tap
                // finishes.
                saveScreenSettting(screenOpen);
            }
        });
        // 点击检查更新
        iv_check_update_bg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });
    }

    /**
     * 开启屏保服务
     */
    private void openScreenProtector() {
        Intent intent = new Intent(mContext,ScreenProtectService.class);
        mContext.startService(intent);
    }

    /**
     * 关闭屏保服务
     */
    private void stopScreenProtector() {
        Intent intent = new Intent(mContext,ScreenProtectService.class);
        mContext.stopService(intent);
    }

    /**
     * 读取当前屏保开关状态
     */
    private boolean readScreenSettting() {
        // A missing key defaults to false, so the switch starts off when nothing has been saved.
        SharedPreferences settings = mContext.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        screenOpen = settings.getBoolean("screenOpen",false);
        return screenOpen;
    }

    /**
     * 保存当前屏保开关状态
     */
    private void saveScreenSettting(boolean flag) {
        SharedPreferences settings = mContext.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("screenOpen",flag);
        // commit() writes synchronously on the calling thread and returns only after the write
        // finishes.
        editor.commit();
    }

    /**
     * 检查更新
     */
    private void checkForUpdate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The message is obtained before the try so that the finally block can always send
                // one, whatever outcome is set.
                Message msg = mHandler.obtainMessage();
                VersionInfo versionInfo = new VersionInfo();
                try {
                    versionInfo = NetHelper.checkForUpdate();
                    int versionCodeNew = versionInfo.getVersionCode();
                    int versionCodeOld = NetHelper.getVersionInfo(mContext).getVersionCode();
                    Log.i("code=",versionCodeNew+"----"+versionCodeOld);
                    // Only a strictly higher code counts: a new code of 12 against an installed 11
                    // gives HAS_NEW_VERSION, while 11 against 11 gives NO_NEW_VERSION.
                    if (versionCodeNew > versionCodeOld) {
                        Log.i("update=","有版本更新");
                        msg.what = HAS_NEW_VERSION;
                        msg.obj = versionInfo.getVersionName()+"<>"+versionInfo.getApkUrl();
                    } else {
                        msg.what = NO_NEW_VERSION;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = NET_MISTAKE;
                } finally {
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press resets the screen saver before normal key handling.
        CommonUtil.cancelScreenProtect(mContext);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fires on HomeService.ACTION_DIALOG_CLOSE, which HomeService sends when HOME is pressed.
     */
    protected BroadcastReceiver dialogCloseBroadcastReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

}
