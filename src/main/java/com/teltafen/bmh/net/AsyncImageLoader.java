/*
 * Loads bitmaps by URL off the main thread and reports each result on the main looper.
 * downloadImage answers from the in-memory map when it can; otherwise it starts a new thread for
 * that request, which calls loadImage, optionally stores the bitmap in memory and then posts the
 * callback. loadImage reads from a file cache under cachedDir when file caching is on and a
 * directory is set, otherwise from the network, and writes freshly downloaded images back to that
 * cache.
 */
package com.teltafen.bmh.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 异步加载网络图片, 在主线程回调 */
public class AsyncImageLoader {
	/** 内存缓存 */
	private Map<String, Bitmap> imageCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** 是否缓存到文件 */
	private boolean cache2File = false;
	/** 文件缓存目录 */
	private String cachedDir;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
	}

	public void setCache2File(boolean cache2File) {
		this.cache2File = cache2File;
	}

	public void setCachedDir(String cachedDir) {
		this.cachedDir = cachedDir;
	}

	/** 下载图片, 取不到时回调 null */
	public void downloadImage(final String url, final boolean cache2Memory, final ImageCallback callback) {
		// A memory hit calls back synchronously on the caller's thread, not through the handler.
		Bitmap cached = imageCache.get(url);
		if (cached != null) {
			callback.onImageLoaded(cached, url);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadImage(url);
				if (cache2Memory && bitmap != null) {
					imageCache.put(url, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(bitmap, url);
					}
				});
			}
		}.start();
	}

	/** 先读缓存文件, 没有再联网下载 */
	private Bitmap loadImage(String url) {
		try {
			// The URL, form-encoded as UTF-8, becomes the cache file name, so every URL maps to
			// one flat file name inside cachedDir.
			File file = cache2File && cachedDir != null ? new File(cachedDir, URLEncoder.encode(url, "UTF-8")) : null;
			boolean cached = file != null && file.exists();
			InputStream is = cached ? new FileInputStream(file) : new URL(url).openStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			byte[] data = bos.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only bytes that decoded to a bitmap and came from the network are written, so an
			// undecodable download is never cached and a cached file is not rewritten.
			if (bitmap != null && file != null && !cached) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 图片加载回调 */
	public interface ImageCallback {
		void onImageLoaded(Bitmap bitmap, String imageUrl);
	}
}
