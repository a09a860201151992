/*
 * Feeds a grid of wallpaper thumbnails from a list of WallPaper objects, drawing each one's bitmap
 * as the background of a fixed-size cell.
 */
package com.teltafen.bmh.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltafen.bmh.R;
import com.teltafen.bmh.entity.WallPaper;

import java.util.ArrayList;
import java.util.List;

/**
 * 壁纸列表适配器
 */
public class WallPaperAdapter  extends BaseAdapter{
	
	private 	Context  		context;
	private  LayoutInflater  mInflater;
	/**
	 * The constructor replaces this empty default with the caller's list object itself, not a
	 * copy.
	 */
	private   List<WallPaper>    wpList = new ArrayList<WallPaper>();
	
	public WallPaperAdapter(Context context,List<WallPaper> wpList) {
		super();
		this.context = context;
		this.wpList=wpList;
		mInflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return wpList.size();
	}
	@Override
	public Object getItem(int position) {
		return wpList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=null;
		// Reuses a recycled cell when one is given. Otherwise it inflates one with no parent,
		// which is why layout params are set below.
		if(convertView!=null){
			v=convertView;
		}else{
			v=mInflater.inflate(R.layout.wallpaper_grid_item, null);
		}
		// Cell size comes from dimension resources and is reapplied on every call, so recycled and
		// new cells match.
		int width=(int)context.getResources().getDimension(R.dimen.wallpaper_item_width);
		int height=(int)context.getResources().getDimension(R.dimen.wallpaper_item_height);
		AbsListView.LayoutParams params=new AbsListView.LayoutParams(width, height);
		v.setLayoutParams(params);
		
		WallPaper wp=wpList.get(position);
		
		ImageView iv_wallpaper=(ImageView) v.findViewById(R.id.iv_wallpaper);
		// Wraps the stored bitmap in a new BitmapDrawable each time a cell is bound.
		iv_wallpaper.setBackgroundDrawable(new BitmapDrawable(wp.getBm()));

		return v;
	}
}
