/*
 * Shows a system-alert grid of wallpapers and lets the user pick one with the centre or enter key.
 * The list is loaded on a background thread and handed to mHandler, which builds the adapter and
 * marks the saved choice read from the wallpaper preferences. Confirming an item does three
 * things: it marks the item, stores its 1-based index under "wallpaper_mark" in the "Setting"
 * preferences and broadcasts a wallpaper-change intent. A close broadcast or the back key
 * dismisses the dialog.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.adapter.WallPaperAdapter;
import com.teltafen.bmh.entity.MyPreferences;
import com.teltafen.bmh.entity.WallPaper;
import com.teltafen.bmh.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class WallpaperDialog extends Dialog implements
		AdapterView.OnItemSelectedListener {
	private Context						mContext	= null;
	public static boolean			isShowing = false;

	private Resources						mRes		= null;
	private GridView						gv_wallpaper;
	public List<WallPaper>					wpList		= new ArrayList<WallPaper>();
	public static final int	LOAD_SUCCES		= 0;
	public static final int	LOAD_FAILED		= 1;

	/**
	 * Runs on the creating thread, so the adapter is set there; the list comes from msg.obj, not
	 * from the wpList field.
	 */
	public Handler						mHandler	= new Handler() {
														@Override
														public void handleMessage(
																Message msg) {
															switch (msg.what) {
															case LOAD_SUCCES:
																List<WallPaper> wpList = (List<WallPaper>) msg.obj;
																gv_wallpaper
																		.setAdapter(new WallPaperAdapter(
																				mContext,
																				wpList));
																MyPreferences mp = CommonUtil
																		.readWallPaperPrefences(mContext);
																// Marks the stored choice once the grid has content.
																showMark(mp
																		.getWallpaper());
																break;
															}
														}
													};

	protected BroadcastReceiver	dialogCloseBroadcastReceiver	= new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						dismiss();
					}
				};

	public WallpaperDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		mRes = context.getResources();
		setContentView(R.layout.wallpaper_main);
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		loadView();
		isShowing=true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(HomeService.ACTION_DIALOG_CLOSE);
		mContext.registerReceiver(dialogCloseBroadcastReceiver, filter);
	}
	
	@Override
	public void dismiss(){
		isShowing=false;
		// Guarded because unregisterReceiver throws if the receiver is already gone, e.g. on a
		// second dismiss.
		try {
			mContext.unregisterReceiver(dialogCloseBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dismiss();
	}

	private void loadView() {
		gv_wallpaper = (GridView) findViewById(R.id.gv_wallpaper);
		loadWPList();
		
		gv_wallpaper.setOnItemSelectedListener(this);
	}
	
	/**
	 * The list is read off the UI thread, and the result is sent as LOAD_SUCCES.
	 */
	private void loadWPList(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<WallPaper> wpList = CommonUtil.loadWallpaperList(mContext);
				Message msg = mHandler.obtainMessage();
				msg.what = LOAD_SUCCES;
				msg.obj = wpList;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 显示选中壁纸的标记
	 */
	private void showMark(int mark){
		// Marks are 1-based: mark 3 shows iv_mark_03 and hides the other five, and any value
		// outside 1..6 hides all six.
		final int mark_id[] = { R.id.iv_mark_01, R.id.iv_mark_02,
				R.id.iv_mark_03, R.id.iv_mark_04, R.id.iv_mark_05,
				R.id.iv_mark_06 };
		for (int i=0;i<mark_id.length;i++) {
			if((i+1)==mark){
				findViewById(mark_id[i]).setVisibility(View.VISIBLE);
			}else{
				findViewById(mark_id[i]).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v,
			final int position, long id) {
		// Each selection replaces the grid's key listener, so the captured position is the one
		// that centre or enter confirms.
		parent.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
						|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					// Position 0 becomes mark 1, matching showMark and the stored value.
					showMark(position+1);
					SharedPreferences setting = mContext.getSharedPreferences(
							"Setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					editor.putInt("wallpaper_mark", position+1);
					// commit writes synchronously before the broadcast, so receivers that read the
					// preference see the new mark.
					editor.commit();
					Intent intent=new Intent("com.teltafen.bmh.WALLPAPER_CHANGE");
					getContext().sendBroadcast(intent);
				}
				// Returning false leaves the key to the grid's normal handling.
				return false;
			}
		});
		
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key cancels the screen protector; back also dismisses before the superclass handles
		// the key.
		CommonUtil.cancelScreenProtect(mContext);
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			dismiss();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
