/*
 * Supplies prebuilt page layouts to a ViewPager and, each time a page is instantiated, fills its
 * app cells from appList in blocks of PAGE_SIZE. Remote recommended apps get a downloaded, dimmed
 * icon, and other apps get their installed icon from the package manager. Each cell's tag holds
 * the package name for code that reads it.
 */
package com.teltafen.bmh.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.AppInfo;
import com.teltafen.bmh.net.AsyncImageLoader;

import java.util.List;

/**
 * 应用分页ViewPager的Adapter
 */
public class ViewPagerAdapter  extends PagerAdapter {
	/**
	 * One prebuilt layout per page; its size is the page count, and the last page takes the
	 * remaining apps.
	 */
	private List<RelativeLayout> gvList;
	private AsyncImageLoader loader=null;
	private PackageManager mPackageManager=null;
	private Resources mRes;
	/**
	 * Apps per page, and also the base used to compute cell view ids.
	 */
	public static final int   PAGE_SIZE=10;
	private List<AppInfo> appList;
	
	public ViewPagerAdapter( Context context,List<RelativeLayout> gvList,List<AppInfo> appList) {
		super();
		this.gvList = gvList;
		this.mRes=context.getResources();
		loader=new AsyncImageLoader(context);
		mPackageManager=context.getPackageManager();
		this.appList=appList;
	}

	@Override
	public int getCount() {
		return gvList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Returns the page view itself as the key object, which is why isViewFromObject compares by
	 * identity. Icons are reloaded every time a page is instantiated.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		View pageView=gvList.get(position);
		loadIcon(pageView, position);
		((ViewPager) container).addView(pageView);
		return gvList.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Full pages take PAGE_SIZE apps and the last page takes the rest. With 23 apps over 3 pages,
	 * page 2 gets 23 - 2*10 = 3.
	 */
	private  void  loadIcon(View pageView,int pageNum){
		int pageEndSize;
		if((pageNum+1)<getCount()){
			pageEndSize=PAGE_SIZE;
		}else{
			pageEndSize=appList.size()-pageNum*PAGE_SIZE;
		}
		
		for(int j=1;j<=pageEndSize;j++){
			// Cell ids run (page+1)*PAGE_SIZE + j, so page 0 uses 11..20 and page 1 uses 21..30.
			// The app index is page*PAGE_SIZE + j-1, so cell 21 shows app 10.
			int vId=(pageNum + 1) * PAGE_SIZE +j;
			final AppInfo app=appList.get(pageNum*PAGE_SIZE+(j-1));
			View appView=pageView.findViewById(vId);
			final ImageView iv_app_icon=(ImageView) appView.findViewById(R.id.iv_app_icon);
			TextView tv_app_title=(TextView) appView.findViewById(R.id.tv_app_title);
			if(app.getAppType()==1){
				loader.downloadImage(app.getAppIconUrl(), true, new AsyncImageLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {//异步加载图标回调
						Drawable remmandIcon;
						if(bitmap!=null){
							remmandIcon=new BitmapDrawable(bitmap);
						}else{
							remmandIcon=mRes.getDrawable(R.drawable.load_failure_icon);
						}
						// Alpha 100 of 255, matched by the translucent title colour below, marks
						// recommended apps as not installed.
						remmandIcon.setAlpha(100);
						iv_app_icon.setBackgroundDrawable(remmandIcon);
					}
				});
				tv_app_title.setTextColor(0x50ffffff);
				tv_app_title.setText(app.getAppName());
			}else{
				ApplicationInfo application=new ApplicationInfo();
				try {
					// If the package is not found, the blank ApplicationInfo created above is
					// passed to getApplicationIcon.
					application=mPackageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Drawable appIcon=mPackageManager.getApplicationIcon(application);
				iv_app_icon.setBackgroundDrawable(appIcon);
				tv_app_title.setText(app.getAppName());
			}
			// Type 0 tags get a "PackageName=" prefix; all other types store the bare package
			// name.
			if(app.getAppType()==0){
				appView.setTag("PackageName="+app.getPackageName());
			}else{
				appView.setTag(app.getPackageName());
			}
		}
		
	}
}
