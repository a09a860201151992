/*
 * Shows the launcher home screen as a non-cancelable phone-type window holding the app pager, page
 * dots, tool buttons, clock, date, network and weather views. The view references are found once
 * in loadView and handed out through getters so that other classes can fill them. Key presses move
 * the shared cursor and page state kept in static fields of HomeWindowManger. They also call back
 * into that manager through the nested HomeListener interface, which setHomeListener must supply
 * before keys arrive. dismiss stores the focused page in the "Setting" preferences.
 */
package com.teltafen.bmh.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltafen.bmh.R;
import com.teltafen.bmh.util.CommonUtil;

public class HomeWindowDialog extends Dialog {

	/**
	 * Set in the constructor and cleared in dismiss, so it tracks construction rather than actual
	 * visibility.
	 */
	public static boolean isShowing = false;

	private Context mContext;
	private Resources mRes;

	private ViewPager vp_app_list;
	private LinearLayout ll_page_num;

	private ImageButton ib_sort;
	private ImageButton ib_uninstall;
	private ImageButton ib_home;
	private ImageButton ib_running;
	private ImageButton ib_menu;
	private ImageView iv_net;
	private TextView tv_clock;
	private TextView tv_date;
	private ImageView iv_weather;
	private TextSwitcher ts_weather;

	private ImageView iv_sort_locked;

	private ImageView iv_home;
	private ImageView iv_menu;
	private ImageView iv_running;
	private ImageView iv_function_hint;

	private HomeListener mHomeListener;

	/**
	 * Only calls super, so mContext, mRes and every view field stay null; the getters and key
	 * handling need the themed constructor.
	 */
	public HomeWindowDialog(Context context) {
		super(context);
	}

	public HomeWindowDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		mRes = context.getResources();
		// Non-cancelable, so a Back key passed on to super.onKeyDown does not close the window.
		setCancelable(false);
		setContentView(R.layout.home_main);
		// TYPE_PHONE lets a window shown from a non-activity context appear over other apps.
		getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		loadView();
		isShowing = true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void dismiss() {
		isShowing = false;
		SharedPreferences settings = mContext.getSharedPreferences("Setting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// commit() writes synchronously, so the saved page is stored before the window goes away.
		editor.putInt("focusPage", HomeWindowManger.focusPage);
		editor.commit();
		super.dismiss();
	}

	/**
	 * Accepts the manager, which therefore implements the nested HomeListener. Without this call,
	 * the HOME and Back handlers hit a null listener, and the error is only printed.
	 */
	public void setHomeListener(HomeWindowManger homeManger) {
		this.mHomeListener = homeManger;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {
			// Any key first resets the screen saver.
			CommonUtil.cancelScreenProtect(mContext);
			switch (event.getKeyCode()) {
			// HOME moves the cursor back to the first icon of page 0, refreshes the list and
			// consumes the key, so super never sees it.
			case KeyEvent.KEYCODE_HOME: // HOME键
				Log.i("--------", "------home键-----");
				HomeWindowManger.focusPage = 0;
				HomeWindowManger.focusIndex = 0;
				HomeWindowManger.CURSOR_STATE = 0;
				HomeWindowManger.CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;
				mHomeListener.onBackFlushList();
				vp_app_list.setCurrentItem(0);
				return true;

			case 763: // 功能键
				return true;

			case KeyEvent.KEYCODE_MENU: // Menu键
				// Menu opens a RuningDialog and then falls through to super.onKeyDown.
				RuningDialog runingDialog = new RuningDialog(mContext, R.style.historyActivityTheme);
				runingDialog.show();
				break;

			case KeyEvent.KEYCODE_BACK: // Back键

				HomeWindowManger.CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;
				Animation toLarge = AnimationUtils.loadAnimation(mContext,R.anim.scale_to_large);
				// States 2 and 1 both restore the focus background and replay the grow animation
				// on the focused item. None of the three blocks changes CURSOR_STATE, so exactly
				// one of them runs for the values 0 to 2.
				if (HomeWindowManger.CURSOR_STATE == 2) {
					// 更改图标为聚焦图标
					View focusedView = this.getCurrentFocus();
					focusedView.clearAnimation();
					LinearLayout ll_focused = (LinearLayout) focusedView.findViewById(R.id.ll_focused);
					ll_focused.setBackgroundResource(HomeWindowManger.CURSOR_STATE_FOCUS_ICON);
					focusedView.requestFocus();
					focusedView.setAnimation(toLarge);
				}

				// State 1 also hides the sort-lock marker, refreshes the list and returns the
				// pager to the saved focusPage.
				if (HomeWindowManger.CURSOR_STATE == 1) {
					iv_sort_locked.clearAnimation();
					iv_sort_locked.setVisibility(View.INVISIBLE);
					View focusedView = this.getCurrentFocus();
					focusedView.clearAnimation();
					LinearLayout ll_focused = (LinearLayout) focusedView.findViewById(R.id.ll_focused);
					ll_focused.setBackgroundResource(HomeWindowManger.CURSOR_STATE_FOCUS_ICON);
					focusedView.requestFocus();
					focusedView.setAnimation(toLarge);
					mHomeListener.onBackFlushList();
					vp_app_list.setCurrentItem(HomeWindowManger.focusPage);
				}

				// In state 0, Back resets to page 0 and index 0 as HOME does, but does not move
				// the pager here.
				if (HomeWindowManger.CURSOR_STATE == 0) {
					HomeWindowManger.focusPage = 0;
					HomeWindowManger.focusIndex = 0;
					mHomeListener.onBackFlushList();
				}
				// 更新光标状态
				HomeWindowManger.CURSOR_STATE = 0;

				// After the state reset, the manager restores focus; if HomeActivity is showing,
				// the home window is hidden.
				mHomeListener.onBackRegainFocus();
				if (HomeActivity.isShowing) {
					HomeWindowManger.hideHome();
				}
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 加载界面
	private void loadView() {
		vp_app_list = (ViewPager) findViewById(R.id.vp_app_list);
		ll_page_num = (LinearLayout) findViewById(R.id.ll_page_num);

		ib_sort = (ImageButton) findViewById(R.id.ib_sort);
		ib_uninstall = (ImageButton) findViewById(R.id.ib_uninstall);
		ib_home = (ImageButton) findViewById(R.id.ib_home);
		ib_running = (ImageButton) findViewById(R.id.ib_running);
		ib_menu = (ImageButton) findViewById(R.id.ib_menu);

		iv_net = (ImageView) findViewById(R.id.iv_net);
		tv_clock = (TextView) findViewById(R.id.tv_clock);
		tv_date = (TextView) findViewById(R.id.tv_date);
		iv_weather = (ImageView) findViewById(R.id.iv_weather);

		// 天气预报信息
		ts_weather = (TextSwitcher) findViewById(R.id.ts_weather);

		ts_weather.setInAnimation(mContext, R.anim.text_slide_in);
		ts_weather.setOutAnimation(mContext, R.anim.text_slide_out);

		// Px2Dp converts the pixel dimension first, and setTextSize reads its argument as scaled
		// pixels.
		int textSize = CommonUtil.Px2Dp(mContext, mRes
				.getDimension(R.dimen.home_weather_text_size));

		// The TextSwitcher calls this factory for each of its two children, so both weather lines
		// get the same white text at that size.
		ts_weather.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView tv = new TextView(mContext);
				tv.setTextSize(textSize);
				tv.setTextColor(Color.WHITE);
				return tv;
			}
		});

		iv_sort_locked = (ImageView) findViewById(R.id.iv_sort_locked);

		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_menu = (ImageView) findViewById(R.id.iv_menu);
		iv_running = (ImageView) findViewById(R.id.iv_running);
		iv_function_hint = (ImageView) findViewById(R.id.iv_function_hint);
	}
	
	/**
	 * Opens a new WallpaperDialog on the dialog's context each time it is called; no reference to
	 * it is kept.
	 */
	public void showWallpaperDialog(){
		// 壁纸
		 WallpaperDialog wallpaperDialog = new WallpaperDialog(mContext, R.style.Translucent_Custom);
		wallpaperDialog.show();
	}

	/**
	 * Implemented by HomeWindowManger. onKeyDown calls onBackFlushList after HOME and Back, and
	 * calls onBackRegainFocus at the end of Back handling.
	 */
	public interface HomeListener {

		/**
		 * 返回时刷新主页
		 */
		void onBackFlushList();

		/**
		 * 返回时重新获取焦点
		 */
		void onBackRegainFocus();
	}

	public Context getmContext() {
		return mContext;
	}

	public Resources getmRes() {
		return mRes;
	}

	/**
	 * These getters return the views found in loadView so that other classes can update them.
	 */
	public ViewPager getVp_app_list() {
		return vp_app_list;
	}

	public LinearLayout getLl_page_num() {
		return ll_page_num;
	}

	public ImageButton getIb_sort() {
		return ib_sort;
	}

	public ImageButton getIb_uninstall() {
		return ib_uninstall;
	}

	public ImageButton getIb_home() {
		return ib_home;
	}

	public ImageButton getIb_running() {
		return ib_running;
	}

	public ImageButton getIb_menu() {
		return ib_menu;
	}

	public ImageView getIv_net() {
		return iv_net;
	}

	public TextView getTv_clock() {
		return tv_clock;
	}

	public TextView getTv_date() {
		return tv_date;
	}

	public ImageView getIv_weather() {
		return iv_weather;
	}

	public TextSwitcher getTs_weather() {
		return ts_weather;
	}

	public ImageView getIv_sort_locked() {
		return iv_sort_locked;
	}

	public ImageView getIv_home() {
		return iv_home;
	}

	public ImageView getIv_menu() {
		return iv_menu;
	}

	public ImageView getIv_running() {
		return iv_running;
	}

	public ImageView getIv_function_hint() {
		return iv_function_hint;
	}

}
