/*
 * A full-width dialog at the bottom of the screen that shows running apps as icon tiles and offers
 * a one-tap memory clean with an animated round progress bar. ClearRAM supplies both the memory
 * percentage and the running-app list. The clean button kills the listed tasks and starts a Timer
 * whose ticks go to mHandler; the handler moves the bar and hides tiles one by one, then reloads
 * the list when the count has climbed back. Tapping a tile starts that app, either through a
 * broadcast or through JumpActivity. A close broadcast dismisses the dialog.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.RunningAppInfo;
import com.teltafen.bmh.util.ClearRAM;
import com.teltafen.bmh.util.CommonUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RuningDialog extends Dialog
{
    private static final int CLEAR_MEMORY_FINISH = 1;
    private static final int CLEAR_MEMORY_CHANGE = 2;
    private ImageView ib_clear;
    private RoundProgressBar rpb_clear;
    /**
     * Set on the clean button's click and cleared when the animation finishes, so a second tap
     * during an animation is ignored.
     */
    private boolean isRunning = false;
    /**
     * Memory percentage read when the dialog opens. The countdown starts here, and it also caps
     * the climb back.
     */
    private int mPercent = 1;
    private int tempPercent = 0;
    /**
     * Number of progress steps between hidden tiles; it stays at least 1 so the modulo in the
     * handler never divides by zero.
     */
    private int removeIndex = 1;
    /**
     * Id of the next tile to hide. loadAppList leaves it at the last tile's id, 11 + size - 1, and
     * the handler counts it down to 11.
     */
    private int vId = 11;
    /**
     * True while the animation counts down toward 0, false while it climbs back up.
     */
    private boolean tempFlag = true;
    private PackageManager packageManager = null;
    public static boolean isShowing;

    private LinearLayout ll_history;

    private ClearRAM clearRAM;
    private List<RunningAppInfo> runningList = null;

    private Resources mRes;
    private Context mContext;
    private LayoutInflater mInflater;

    private Handler mHandler = new Handler()
    {
	@Override
	public void handleMessage(Message msg)
	{
	    switch (msg.what)
	    {
		case CLEAR_MEMORY_FINISH:
		    isRunning = false;
		    // msg.obj holds the step at which the climb reached newPercent or mPercent.
		    rpb_clear.setProgress((Integer) msg.obj);// 进度停在清理后的内存
		    // Queried again after the kill so the tiles show only what still runs.
		    runningList = clearRAM.queryAllRunningAppInfo();
		    loadAppList();
		    break;

		case CLEAR_MEMORY_CHANGE:
		    int temPercent = (Integer) msg.obj;
		    rpb_clear.setProgress(temPercent);
		    // Example: with mPercent 60 and 4 tiles, removeIndex is 15, so tiles 14, 13, 12 and 11
		    // are hidden at 45, 30, 15 and 0.
		    if (temPercent % removeIndex == 0)
		    {
			Log.i("t=", "hideIndex=" + vId);
			try
			{
			    // If no tile carries this id, findViewById returns null and the resulting
			    // exception is caught here.
			    RuningDialog.this.findViewById(vId).setVisibility(View.INVISIBLE);
			} catch (Exception e)
			{
			    e.printStackTrace();
			}
			// Stops at 11, the first tile's id, so any later match during the climb hides that
			// same tile again.
			if (vId > 11)
			{
			    vId--;
			}
		    }
		    break;
	    }
	}
    };

    public RuningDialog(Context context, int theme)
    {
	super(context, theme);
	mContext = context;
	mRes = context.getResources();
	this.setContentView(R.layout.history_main);
	WindowManager.LayoutParams lp = getWindow().getAttributes();
	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	lp.gravity = Gravity.BOTTOM;
	// A zero dimAmount leaves the screen behind undimmed; MATCH_PARENT with BOTTOM gravity makes
	// the dialog a full-width strip at the bottom.
	lp.dimAmount = 0f;
	getWindow().setAttributes(lp);

	getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

	loadView();

	// 注册接收关闭Dialog通知
	isShowing = true;
	IntentFilter filter = new IntentFilter();
	filter.addAction(HomeService.ACTION_DIALOG_CLOSE);
	// Paired with unregisterReceiver in dismiss; the try there covers a second dismiss.
	mContext.registerReceiver(dialogCloseBroadcastReceiver, filter);
    }

    @Override
    public void dismiss()
    {
	isShowing = false;
	try
	{
	    mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
	} catch (Exception e)
	{
	    e.printStackTrace();
	}
	super.dismiss();
    }

    private void loadView()
    {
	loadLayout();
	packageManager = mContext.getPackageManager();
	clearRAM = new ClearRAM(mContext);
	// The memory reading comes before the list is built so mPercent is ready when the bar is set
	// at the end.
	getMemoryState();
	runningList = clearRAM.queryAllRunningAppInfo();
	loadAppList();
	rpb_clear.setProgress(mPercent);
    }

    private void loadLayout()
    {
	mInflater = LayoutInflater.from(this.mContext);
	this.ll_history = (LinearLayout) findViewById(R.id.ll_history);
	this.rpb_clear = (RoundProgressBar) findViewById(R.id.rpb_clear);
	this.ib_clear = (ImageView) findViewById(R.id.iv_focused);
	this.ib_clear.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View childView)
	    {
		if (!isRunning)
		{
		    isRunning = true;
		    playClearAnimation(childView);
		}
	    }
	});
    }

    /**
     * 加载应用列表
     */
    private void loadAppList()
    {
	ll_history.removeAllViews();
	int appWidth = (int) mRes.getDimension(R.dimen.history_app_width);
	for (int i = 0; i < runningList.size(); i++)
	{
	    RunningAppInfo app = runningList.get(i);
	    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(appWidth, appWidth);
	    llp.setMargins(30, 0, 0, 0);
	    llp.gravity = Gravity.CENTER_VERTICAL;

	    View v = mInflater.inflate(R.layout.history_applist_item, null);
	    // Tile ids run 11, 12 and upward in list order, which lets the handler find each tile
	    // again by id.
	    vId = i + 11;
	    v.setId(vId);
	    ImageView iv_app_icon = (ImageView) v.findViewById(R.id.iv_app_icon);
	    TextView tv_app_title = (TextView) v.findViewById(R.id.tv_app_title);
	    // If the package lookup fails, this blank ApplicationInfo is what gets passed to
	    // getApplicationIcon.
	    ApplicationInfo application = new ApplicationInfo();
	    try
	    {
		application = packageManager.getApplicationInfo(app.getPackageName(),
			PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e)
	    {
		e.printStackTrace();
	    }
	    Drawable appIcon = packageManager.getApplicationIcon(application);
	    iv_app_icon.setBackgroundDrawable(appIcon);
	    tv_app_title.setText(app.getAppName());
	    // The tag carries the package name to the click listener, which reads it back from the
	    // clicked view.
	    v.setTag(app.getPackageName());
	    v.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View childView)
		{
		    try
		    {
			String packageName = childView.getTag().toString();
			// When HomeActivity is showing, the launch request goes to it as a broadcast.
			// Otherwise JumpActivity starts the app and forwards to home or splash when the user
			// comes back.
			if (HomeActivity.isShowing)
			{
			    sendAppLauncherReceiver(packageName);
			}
			else
			{
			    Intent intent = new Intent(mContext, JumpActivity.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.putExtra("jumpPackage", packageName);
			    mContext.startActivity(intent);
			}
			RuningDialog.this.cancel();
		    } catch (Exception e)
		    {
			e.printStackTrace();
		    }
		}
	    });
	    v.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
		@Override
		public void onFocusChange(View childView, boolean hasFocus)
		{
		    ImageView iv_focus = (ImageView) childView.findViewById(R.id.iv_focused);
		    if (hasFocus)
		    {
			iv_focus.setBackgroundResource(R.drawable.app_bg_focused);
		    }
		    else
		    {
			// Resource 0 removes the focus highlight.
			iv_focus.setBackgroundResource(0);
		    }
		}
	    });
	    ll_history.addView(v, llp);
	}
    }

    /**
     * 得到手机剩余内存
     */
    private void getMemoryState()
    {
	mPercent = clearRAM.showMemory();
    }

    /**
     * 
     * 使用动画播放清理进度
     */
    private void playClearAnimation(View childView)
    {
	// With no running apps nothing is killed and removeIndex keeps its last value, but the
	// animation still runs.
	if (runningList.size() > 0)
	{
	    // 至少为1，避免取模时除以0
	    removeIndex = Math.max(1, mPercent / runningList.size());
	    try
	    {
		clearRAM.killRunningTask(runningList);
		runningList.clear();
	    } catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
	tempFlag = true;
	// Read after the kill so it reflects the freed memory; the climb stops at whichever of this
	// and mPercent it reaches first.
	final int newPercent = clearRAM.showMemory();
	tempPercent = mPercent;
	Timer mTimer = new Timer();
	// Zero delay with a 30 ms period, one step per tick. Example: mPercent 60 and newPercent 40
	// take 60 steps down to 0 and 40 steps up, 100 ticks in all, about 3 seconds, ending with
	// FINISH at 40.
	mTimer.schedule(new TimerTask()
	{
	    public void run()
	    {
		// 1先减再加 0 先加再减
		Message msg = new Message();
		msg.what = CLEAR_MEMORY_CHANGE;
		if (tempFlag)
		{
		    tempPercent--;
		    tempFlag = tempPercent != 0;
		}
		else
		{
		    tempPercent++;
		    if (tempPercent >= newPercent || tempPercent >= mPercent)
		    {
			isRunning = false;
			msg.what = CLEAR_MEMORY_FINISH;
			// The Timer itself, not the dialog's cancel(), so its thread ends too.
			mTimer.cancel();
		    }
		}
		msg.obj = tempPercent;
		// mHandler was created with the dialog, so these messages are handled on that thread, not
		// on the Timer thread.
		mHandler.sendMessage(msg);

	    }
	}, 0, 30);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	// Every key press first goes to CommonUtil.cancelScreenProtect, then the dialog handles the
	// key as usual.
	CommonUtil.cancelScreenProtect(mContext);
	return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭Dialog接收器
     */
    protected BroadcastReceiver dialogCloseBroadcastReceiver = new BroadcastReceiver()
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    RuningDialog.this.dismiss();
	}
    };

    /**
     * 发送应用启动通知
     * 
     * @param packageName
     */
    private void sendAppLauncherReceiver(String packageName)
    {
	// The package name travels in the "launcherAppName" extra of this broadcast.
	Intent intent = new Intent("com.teltafen.bmh.LAUNCHER_APP");
	intent.putExtra("launcherAppName", packageName);
	mContext.sendBroadcast(intent);
    }

}
