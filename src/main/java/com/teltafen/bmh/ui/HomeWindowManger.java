/*
 * Builds and drives a home-screen overlay shown in a HomeWindowDialog: it loads installed and
 * recommended apps from stored lists, lays them out in pages of ten tiles inside a ViewPager, and
 * handles clicks, D-pad keys and focus on every tile. The cursor mode lives in static fields:
 * normal mode launches an app or offers a download, sort mode locks a tile so it can be moved and
 * then saved, and uninstall mode starts removal or broadcasts a recommendation removal. Page
 * changes and removals are broadcast so HomeActivity can follow, and showhomeWindow must be the
 * way it is shown so that hideHome can dismiss it later.
 */
package com.teltafen.bmh.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.bmh.R;
import com.teltafen.bmh.adapter.ViewPagerAdapter;
import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.entity.ClockTime;
import com.teltafen.bmh.entity.MyPreferences;
import com.teltafen.bmh.entity.WeatherInfo;
import com.teltafen.bmh.util.CommonUtil;
import com.teltafen.bmh.util.DataUtil;
import com.teltafen.bmh.util.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * HOME键浮层：以HomeWindowDialog窗口显示与HomeActivity相同的主页
 */
public class HomeWindowManger implements HomeWindowDialog.HomeListener {

	/**
	 * Broadcast action carrying a recommended app that the user chose to remove in uninstall mode.
	 */
	private static final String ACTION_REMMANDLIST_DELETE = "com.teltafen.bmh.REMMANDLIST_DELETE";

	/**
	 * With ten tiles per page, the tile ids page*10+position run consecutively from 11 (page 1 is
	 * 11 to 20, page 2 is 21 to 30), so a tile's id minus 11 is its index in appList.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * The page shown when the overlay opens; it is read from the Setting preferences and updated
	 * as the user pages.
	 */
	public static int focusPage = 0;

	/**
	 * The appList index of the tile that takes focus when the pages are rebuilt; it is compared
	 * with tile id minus 11.
	 */
	public static int focusIndex = 0;

	/** 光标状态：0正常，1排序，2卸载 */
	public static int CURSOR_STATE = 0;

	/** 当前状态下获得焦点时的图标 */
	public static int CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;

	/** 天气详情与温度轮流显示的标记 */
	public static int weather_detail_change = 0;

	/** 正在显示的浮层，hideHome隐藏它 */
	private static HomeWindowDialog showingWindow = null;

	private Context mContext;

	private HomeWindowDialog homeWindow;

	/**
	 * Holds the recommended apps first, then the installed apps, so every index below
	 * remmandListSize is a recommendation.
	 */
	private List<AppInfo> appList = new ArrayList<AppInfo>();

	/**
	 * The number of recommended entries at the front of appList; saving stores only positions from
	 * here on, and sorting keeps moves from crossing into them.
	 */
	private int remmandListSize = 0;

	/**
	 * The dialog is created once here and the bottom buttons are wired; the tiles themselves are
	 * built later by resetState.
	 */
	public HomeWindowManger(Context context) {
		mContext = context;
		homeWindow = new HomeWindowDialog(context, R.style.HomeTheme);
		homeWindow.setHomeListener(this);
		setButtonListener();
	}

	/** 隐藏正在显示的浮层 */
	public static void hideHome() {
		// Static, so any code can close whichever overlay last went through showhomeWindow; a
		// window that is already hidden is left alone.
		if (showingWindow != null && showingWindow.isShowing()) {
			showingWindow.dismiss();
		}
	}

	public HomeWindowDialog getHomeWindow() {
		return homeWindow;
	}

	/** 显示浮层 */
	public void showhomeWindow() {
		// The saved page is restored before resetState because loadAppList draws the page dots
		// from focusPage.
		focusPage = mContext.getSharedPreferences("Setting", Context.MODE_PRIVATE).getInt("focusPage", 0);
		resetState();
		MyPreferences mp = CommonUtil.readWallPaperPrefences(mContext);
		// Wallpaper numbers start at 1 while imageArray starts at 0, hence the minus one.
		homeWindow.findViewById(R.id.ll_home).setBackgroundResource(CommonUtil.imageArray[mp.getWallpaper() - 1]);
		WifiHelper.showNetState(mContext, homeWindow.getIv_net());
		showClock();
		homeWindow.show();
		// The page is set after the list has been rebuilt, because the new adapter starts at page
		// 0.
		homeWindow.getVp_app_list().setCurrentItem(focusPage);
		showingWindow = homeWindow;
	}

	/** 显示时间 */
	public void showClock() {
		ClockTime ct = CommonUtil.getFormatSysTime();
		homeWindow.getTv_clock().setText(ct.getTimeFormat());
		homeWindow.getTv_date().setText(ct.getDateFormat());
	}

	/** 天气详情与温度轮流显示 */
	public void updateWeatherInfo(WeatherInfo weatherInfo) {
		homeWindow.getIv_weather().setVisibility(View.VISIBLE);
		homeWindow.getTs_weather().setVisibility(View.VISIBLE);
		// The flag flips on every call, so successive updates alternate: detail, then temperature,
		// then detail again.
		if (weather_detail_change == 0) {
			homeWindow.getTs_weather().setText(weatherInfo.getWeatherDetail());
			weather_detail_change = 1;
		} else {
			homeWindow.getTs_weather().setText(weatherInfo.getTemp());
			weather_detail_change = 0;
		}
	}

	/** 浮层显示时按HOME：回到第一页第一项 */
	public void homeKeyPress() {
		focusPage = 0;
		focusIndex = 0;
		resetState();
		homeWindow.getVp_app_list().setCurrentItem(0);
	}

	/** 回到正常状态并重新加载列表（同HomeActivity离开时的onPause） */
	private void resetState() {
		// The focus icon is reset along with the mode because the focus listener draws every
		// focused tile with it.
		CURSOR_STATE = 0;
		CURSOR_STATE_FOCUS_ICON = R.drawable.app_bg_focused;
		homeWindow.getIv_sort_locked().setVisibility(View.INVISIBLE);
		onBackFlushList();
		// 新加载的应用都可聚焦，只需恢复底部按钮（浮层未显示时页面尚未加入）
		setButtonState(true);
		// Resource 0 clears the mode hint image.
		homeWindow.getIv_function_hint().setImageResource(0);
	}

	@Override
	public void onBackFlushList() {
		try {
			appList = DataUtil.readAppList(mContext, "AppListPerference");
			List<AppInfo> appListRemmand = DataUtil.readAppList(mContext, "AppListRemmand");
			remmandListSize = appListRemmand.size();
			// Each recommendation is inserted at index 0, so the recommendations end up in front
			// of the installed apps but in the reverse of their stored order.
			for (AppInfo appInfo : appListRemmand) {
				appList.add(0, appInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even after a read failure, laying out whatever appList and remmandListSize
		// hold at that point.
		loadAppList();
	}

	@Override
	public void onBackRegainFocus() {
		// Tile ids start at 11, so this loop restores focus to the recommended tiles at the front
		// of the list, which banFocus turned off in sort mode.
		for (int i = 11; i < remmandListSize + 11; i++) {
			homeWindow.findViewById(i).setFocusable(true);
		}
		setButtonState(true);
		homeWindow.getIv_function_hint().setImageResource(0);
	}

	/** 排序或删除时阻断其它焦点 */
	private void banFocus() {
		// Only sort mode takes the recommended tiles out of focus, which keeps them out of
		// reordering; in uninstall mode every tile stays focusable.
		if (CURSOR_STATE == 1) {
			for (int i = 11; i < remmandListSize + 11; i++) {
				View v = homeWindow.findViewById(i);
				if (v != null) {
					v.setFocusable(false);
				}
			}
		}
		setButtonState(false);
	}

	/** 底部按钮可用或隐藏 */
	private void setButtonState(boolean enable) {
		// Disabling also hides the buttons, so D-pad focus cannot leave the tiles while sort or
		// uninstall mode is active.
		int visibility = enable ? View.VISIBLE : View.INVISIBLE;
		homeWindow.getIb_home().setFocusable(enable);
		homeWindow.getIb_sort().setFocusable(enable);
		homeWindow.getIb_uninstall().setFocusable(enable);
		homeWindow.getIb_menu().setFocusable(enable);
		homeWindow.getIb_running().setFocusable(enable);
		homeWindow.getIb_sort().setVisibility(visibility);
		homeWindow.getIv_home().setVisibility(visibility);
		homeWindow.getIb_uninstall().setVisibility(visibility);
		homeWindow.getIv_menu().setVisibility(visibility);
		homeWindow.getIv_running().setVisibility(visibility);
	}

	/** 底部按钮事件监听处理 */
	private void setButtonListener() {
		homeWindow.getIb_running().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RuningDialog(mContext, R.style.historyActivityTheme).show();
			}
		});
		homeWindow.getIb_menu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MenuDialog(mContext, R.style.Translucent_Custom).show();
			}
		});
		homeWindow.getIb_home().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				homeKeyPress();
			}
		});
		setModeButton(homeWindow.getIb_sort(), 1, R.drawable.home_sort_focus, R.drawable.home_sort_hint);
		setModeButton(homeWindow.getIb_uninstall(), 2, R.drawable.app_uninstall_focused, R.drawable.home_uninstall_hint);
	}

	/** 排序、卸载按钮：点击进入相应状态，聚焦时不透明 */
	private void setModeButton(final View button, final int state, final int focusIcon, final int hint) {
		// 102 of 255 is about 40% opacity for an unfocused button; gaining focus raises it to
		// fully opaque.
		button.getBackground().setAlpha(102);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the button of the mode that is already active does nothing, so banFocus
				// and the hint are applied once each time a mode is entered.
				if (state != CURSOR_STATE) {
					CURSOR_STATE = state;
					CURSOR_STATE_FOCUS_ICON = focusIcon;
					banFocus();
					homeWindow.getIv_function_hint().setImageResource(hint);
				}
			}
		});
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				button.getBackground().setAlpha(hasFocus ? 255 : 102);
			}
		});
	}

	/** 加载应用列表 */
	private void loadAppList() {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		List<RelativeLayout> pageList = new ArrayList<RelativeLayout>();
		int appWidth = (int) mContext.getResources().getDimension(R.dimen.home_app_width);
		int appHoriSpacing = (int) mContext.getResources().getDimension(R.dimen.home_app_spacing_hori);
		int appVertSpacing = (int) mContext.getResources().getDimension(R.dimen.home_app_spacing_vert);
		int vp_padding_top = (int) mContext.getResources().getDimension(R.dimen.home_vp_padding_top);
		int vp_padding_left = (int) mContext.getResources().getDimension(R.dimen.home_vp_padding_left);

		// For example, 23 apps give ceil(2.3) = 3 pages holding 10, 10 and 3 tiles; an empty list
		// gives no pages and no dots.
		final int pageCount = (int) Math.ceil((appList.size() / (float) PAGE_SIZE));
		for (int i = 1; i <= pageCount; i++) {
			RelativeLayout rll = new RelativeLayout(mContext);
			rll.setPadding(vp_padding_left, vp_padding_top, vp_padding_left, vp_padding_top);
			rll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			rll.setClipToPadding(false);
			rll.setId(i * 1000);
			int pageEndSize = i < pageCount ? PAGE_SIZE : appList.size() - (i - 1) * PAGE_SIZE;
			for (int j = 1; j <= pageEndSize; j++) {
				// 与HomeActivity相同：id为页码*10+位置，第一个置于左上角，偶数项在上一项下方，奇数项在前两项右侧
				int vId = i * 10 + j;
				View blockView = mInflater.inflate(R.layout.home_applist_item, null);
				blockView.setId(vId);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(appWidth, appWidth);
				// On one page, j=1 sits at the top left, j=2 below it, j=3 to the right of j=1 and
				// j=4 below j=3, so even indexes form the top row and odd indexes the bottom row,
				// filled column by column.
				if (j == 1) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else if (j % 2 == 0) {
					lp.addRule(RelativeLayout.BELOW, vId - 1);
					lp.addRule(RelativeLayout.ALIGN_LEFT, vId - 1);
					lp.setMargins(0, appVertSpacing, 0, 0);
				} else {
					lp.addRule(RelativeLayout.RIGHT_OF, vId - 2);
					lp.addRule(RelativeLayout.ALIGN_TOP, vId - 2);
					lp.setMargins(appHoriSpacing, 0, 0, 0);
				}
				// All tiles share the same three listeners, which work out each tile's position
				// from its id.
				blockView.setOnClickListener(appClickListener);
				blockView.setOnKeyListener(appKeyListener);
				blockView.setOnFocusChangeListener(appFocusListener);
				rll.addView(blockView, lp);
				// With the default focusIndex of 0, this focuses id 11, the first tile of page 1.
				if (vId - 11 == focusIndex) {
					blockView.requestFocus();
				}
			}
			pageList.add(rll);
		}
		// The dots are drawn now and again on every scroll-state change, after onPageSelected has
		// updated focusPage, so the bright dot follows the current page.
		setfocusPage(pageCount);
		ViewPager vp_app_list = homeWindow.getVp_app_list();
		// The page is read before the adapter is replaced so that the check below can tell whether
		// the visible page actually changed.
		int oldPage = vp_app_list.getCurrentItem();
		vp_app_list.setAdapter(new ViewPagerAdapter(mContext, pageList, appList));
		vp_app_list.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				focusPage = page;
				sendPageChange(page);
			}

			@Override
			public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				setfocusPage(pageCount);
			}
		});
		// 新适配器回到第一页，不经onPageSelected
		if (oldPage != 0) {
			sendPageChange(0);
		}
	}

	/** 通知HomeActivity同步翻页 */
	private void sendPageChange(int page) {
		Intent intent = new Intent(HomeActivity.ACTION_PAGE_CHANGE);
		// The page number is sent as a one-element int array under the homeParams extra.
		intent.putExtra("homeParams", new int[] { page });
		mContext.sendBroadcast(intent);
	}

	/** 应用点击：正常启动，排序锁定或保存，卸载 */
	private View.OnClickListener appClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A tile whose tag contains "PackageName" is treated as an installed app; any other
			// tag sends the click down the recommended-app path.
			String packageName = view.getTag().toString();
			// The id minus 11 gives the position in appList; for example, id 23 (page 2, position
			// 3) is index 12.
			int index = view.getId() - 11;
			AppInfo appInfo = appList.get(index);
			ImageView iv_sort_locked = homeWindow.getIv_sort_locked();
			switch (CURSOR_STATE) {
			case 0:
				if (packageName.contains("PackageName")) {
					Intent intentJump = mContext.getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName());
					intentJump.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intentJump);
					hideHome();
				} else {
					// The name and the download and icon addresses are packed into one tagged
					// string in UpdateDialog's static field, which is set before the dialog is
					// created and shown.
					UpdateDialog.version_new = appInfo.getAppName() + "<download>" + appInfo.getAppUrl()
							+ "</download>" + "<icon>" + appInfo.getAppIconUrl() + "</icon>";
					new UpdateDialog(mContext, R.style.Translucent_Custom).show();
				}
				break;
			case 1:
				LinearLayout ll_focus = (LinearLayout) view.findViewById(R.id.ll_focused);
				// The first click in sort mode locks the tile and puts the lock marker over it; a
				// second click unlocks it and saves the current order.
				if (iv_sort_locked.getVisibility() == View.INVISIBLE) {
					view.clearAnimation();
					ll_focus.setBackgroundResource(0);
					iv_sort_locked.setVisibility(View.VISIBLE);
					Animation toLarge = AnimationUtils.loadAnimation(mContext, R.anim.scale_to_large_sort_cursor);
					iv_sort_locked.clearAnimation();
					setCursorLocation(view);
					iv_sort_locked.setAnimation(toLarge);
					view.setAnimation(toLarge);
				} else {
					iv_sort_locked.clearAnimation();
					iv_sort_locked.setVisibility(View.INVISIBLE);
					ll_focus.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
					// Only the installed part after the recommendations is saved, copied out of
					// the subList view into its own ArrayList.
					DataUtil.saveAppList(mContext, new ArrayList<AppInfo>(appList.subList(remmandListSize, appList.size())),
							"AppListPerference");
					Toast.makeText(mContext, "节目列表保存成功！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (packageName.contains("PackageName")) {
					// The mode drops back to normal before the uninstall starts, and the removed
					// entry's index is left in HomeActivity.deleteIndex.
					CURSOR_STATE = 0;
					HomeActivity.deleteIndex = index;
					Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + appInfo.getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					// 系统的卸载确认不能被浮层盖住
					hideHome();
				} else {
					// 由HomeActivity弹出取消推荐的确认框
					TextView tv_title = (TextView) view.findViewById(R.id.tv_app_title);
					Intent intent = new Intent(ACTION_REMMANDLIST_DELETE);
					// The payload is comma-separated: tag, title, icon address and index in
					// appList.
					intent.putExtra("remmadListDelete", packageName + "," + tv_title.getText() + ","
							+ appInfo.getAppIconUrl() + "," + index);
					mContext.sendBroadcast(intent);
					hideHome();
				}
				break;
			}
		}
	};

	/** 方向键：跨页移动焦点，排序时交换位置 */
	private View.OnKeyListener appKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent key) {
			// This call runs for every key event, up or down, before any filtering.
			CommonUtil.cancelScreenProtect(mContext);
			if (key.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}
			int focusedId = view.getId();
			// From the bottom-right tile of a page (id ending in 0), right jumps to the
			// bottom-left tile of the next page, for example 20 to 22, but only if that tile
			// exists.
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && focusedId % 10 == 0
					&& focusedId + 2 < appList.size() + 11) {
				homeWindow.findViewById(focusedId + 2).requestFocus();
			}
			// From the top-left tile of page 2 onward (id ending in 1 and above 20), left jumps to
			// the top-right tile of the previous page, for example 21 to 19.
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && focusedId % 10 == 1 && focusedId > 20) {
				homeWindow.findViewById(focusedId - 2).requestFocus();
			}
			// With no tile locked, the key is not consumed, so the normal focus movement goes
			// ahead.
			if (homeWindow.getIv_sort_locked().getVisibility() != View.VISIBLE) {
				return false;
			}
			int index = focusedId - 11;
			// Up and down swap with index −1 or +1 within a column, and left and right swap with
			// index −2 or +2 within a row. A true result consumes the key at an edge so nothing
			// moves; swapApp returns false, so the default focus search then carries focus onto
			// the swapped neighbour.
			switch (key.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// For example, with 3 recommendations, index 3 is the first installed app and sits
				// in a bottom row, so it may not move up into index 2.
				return index % 2 == 0 || index == remmandListSize || swapApp(view, index, -1);
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return index % 2 != 0 || index == appList.size() - 1 || swapApp(view, index, 1);
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left needs index−2 to be an installed position: with 2 recommendations, index 3
				// is blocked but index 4 swaps with index 2.
				return index <= remmandListSize + 1 || swapApp(view, index, -2);
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return index >= appList.size() - 2 || swapApp(view, index, 2);
			}
			return false;
		}
	};

	/** 排序时与相邻应用交换位置，焦点随后移到对方 */
	private boolean swapApp(View viewA, int index, int offset) {
		// The neighbour is found by adding the same offset to the id, because id minus 11 is the
		// index. The two tiles swap their titles and icon backgrounds in place instead of being
		// rebuilt, so the tag and listeners stay with each position.
		View viewB = homeWindow.findViewById(viewA.getId() + offset);
		Collections.swap(appList, index, index + offset);
		TextView tvA = (TextView) viewA.findViewById(R.id.tv_app_title);
		ImageView ivA = (ImageView) viewA.findViewById(R.id.iv_app_icon);
		TextView tvB = (TextView) viewB.findViewById(R.id.tv_app_title);
		ImageView ivB = (ImageView) viewB.findViewById(R.id.iv_app_icon);
		Drawable appIconA = ivA.getBackground();
		CharSequence appTextA = tvA.getText();
		tvA.setText(tvB.getText());
		ivA.setBackgroundDrawable(ivB.getBackground());
		tvB.setText(appTextA);
		ivB.setBackgroundDrawable(appIconA);
		// Always false, so the key event goes on to the default focus handling.
		return false;
	}

	/** 焦点变化：放大、缩小与锁定标识跟随 */
	private View.OnFocusChangeListener appFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			LinearLayout ll_focus = (LinearLayout) view.findViewById(R.id.ll_focused);
			LinearLayout ll_default = (LinearLayout) view.findViewById(R.id.ll_default);
			ImageView iv_sort_locked = homeWindow.getIv_sort_locked();
			if (hasFocus) {
				ll_default.setBackgroundResource(0);
				ll_focus.setBackgroundResource(CURSOR_STATE_FOCUS_ICON);
				Animation toLarge = AnimationUtils.loadAnimation(mContext, R.anim.scale_to_large);
				// While a tile is locked in sort mode, the lock marker follows focus and replaces
				// the normal focus frame.
				if (CURSOR_STATE == 1 && iv_sort_locked.getVisibility() == View.VISIBLE) {
					ll_focus.setBackgroundResource(0);
					iv_sort_locked.clearAnimation();
					setCursorLocation(view);
					iv_sort_locked.setAnimation(toLarge);
				}
				view.setAnimation(toLarge);
			} else {
				view.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.scale_to_small));
				ll_default.setBackgroundResource(R.drawable.app_bg_default);
				ll_focus.setBackgroundResource(0);
			}
		}
	};

	/** 设置排序锁定标识的位置 */
	private void setCursorLocation(View view) {
		int locked_width = (int) mContext.getResources().getDimension(R.dimen.home_locked_width);
		int locked_height = (int) mContext.getResources().getDimension(R.dimen.home_locked_height);
		int locked_padding_left = (int) mContext.getResources().getDimension(R.dimen.home_locked_padding_left);
		int locked_padding_top = (int) mContext.getResources().getDimension(R.dimen.home_locked_padding_top);
		FrameLayout.LayoutParams sortLp = new FrameLayout.LayoutParams(locked_width, locked_height);
		// The marker is placed from the tile's left and top within its page plus fixed offsets, so
		// these are the values from the last layout pass.
		sortLp.setMargins(view.getLeft() + locked_padding_left, view.getTop() + locked_padding_top, 0, 0);
		homeWindow.getIv_sort_locked().setLayoutParams(sortLp);
	}

	/** 动态设置页码 */
	private void setfocusPage(int pageCount) {
		LinearLayout ll_page_num = homeWindow.getLl_page_num();
		ll_page_num.removeAllViews();
		int spacing = (int) mContext.getResources().getDimension(R.dimen.home_page_num_item_spacing);
		int size = (int) mContext.getResources().getDimension(R.dimen.home_page_num_item_size);
		for (int i = 0; i < pageCount; i++) {
			ImageView iv_page_num = new ImageView(mContext);
			iv_page_num.setImageResource(R.drawable.home_page_num);
			// Dots for other pages are drawn at alpha 102 of 255; for example, with 3 pages and
			// focusPage 1, only the middle dot is at full strength.
			if (i != focusPage) {
				iv_page_num.setAlpha(102);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			if (i != 0) {
				lp.setMargins(spacing, 0, 0, 0);
			}
			iv_page_num.setLayoutParams(lp);
			ll_page_num.addView(iv_page_num);
		}
	}
}
