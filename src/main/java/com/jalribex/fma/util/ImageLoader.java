/*
 * Decodes images from app drawables or files into Bitmaps sized for a target width and height and
 * for the screen, sets them on ImageViews and caches them by name. loadRes and loadFile add a
 * "res:" or "file:" prefix and pass the name to loadImage. loadImage strips the prefix, reuses a
 * cached Bitmap unless the file has changed, and otherwise decodes in two passes. bmps, ivs and
 * tms are shared state: the Bitmap for each name, the name for each view, and the file time for
 * each name. loadUrl downloads a file first when the local copy is missing or out of date. clear
 * and clearEx release views and their Bitmaps.
 */
package com.jalribex.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * 描  述：图片类
 */
public class ImageLoader {

	/**
	 * Must be an Activity when images are loaded, because loadImage casts it to read resources and
	 * the screen size.
	 */
	private Context context;
	private SharedPreferences pref;
	/**
	 * Target size in pixels: without zoom it only lowers the decoding resolution, and with zoom
	 * zoomImage also scales the result to fit inside it.
	 */
	private int width = 0;
	private int height = 0;
	private boolean zoom = false;

	private HashMap<String,Bitmap> bmps = new HashMap<String,Bitmap>();	// key:name(不含前缀) , value:Bitmap
	/**
	 * A view is added only after a Bitmap has been set on it, and loadUrl relies on that to tell
	 * whether a local load worked.
	 */
	private HashMap<ImageView,String> ivs = new HashMap<ImageView,String>();
	private HashMap<String,Long> tms = new HashMap<String,Long>();		// key:name(不含前缀), value:lastTime

	/**
	 * @param context 上下文
	 * @param width 宽
	 * @param height 高
	 * @param zoom 强制缩放: true是，false否
	 */
	public ImageLoader(Context context, int width, int height, boolean zoom) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.zoom = zoom;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Scales by the smaller of the two ratios so the whole image fits inside width×height and
	 * keeps its aspect. For example, 800×600 into 400×400 gives ratios 0.5 and about 0.67, so the
	 * rate is 0.5 and the result is 400×300. Returns null after logging if scaling throws.
	 */
	private Bitmap zoomImage(Bitmap bitmap, int width, int height) {
		Bitmap bmp = null;
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Matrix matrix = new Matrix();
			float wrate = (float)width / (float)w;
			float hrate = (float)height / (float)h;
			float rate = (wrate<hrate) ? wrate : hrate;
			matrix.postScale(rate, rate);
			bmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		}
		catch (Exception ex) {
			Log.e(context.getPackageName()+".zoomImage", ex.getMessage(), ex);
		}
		return bmp;
	}

	/**
	 * Returns 1 unless both requested sizes are positive and the image is larger in either
	 * dimension. In that case it returns the smaller ratio rounded up, so 3000×2000 for 1000×1000
	 * gives ratios 3 and 2 and a sample size of 2.
	 */
	private int calcSampleSize(int outWidth,int outHeight,int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if (reqWidth>0 && reqHeight>0) {
			if (outWidth>reqWidth || outHeight>reqHeight) {
				double widthRate = (double)outWidth / (double)reqWidth;
				double heightRate = (double)outHeight / (double)reqHeight;
				double value = Math.min(widthRate, heightRate);
				sampleSize = (int)Math.ceil(value);
			}
		}
		return sampleSize;
	}

	private void loadImage(ImageView iv, String name) {
		Bitmap bmp = null;
		try {
			String type = "";
			File file = null;
			if (name.startsWith("file:")) {
				type = "file";
				// Keys in bmps and tms, and the names stored in ivs, are the name without its
				// prefix.
				name = name.substring(5);
				file = new File(name);
				if (!file.exists()) return;
			}else if (name.startsWith("res:")) {
				type = "res";
				name = name.substring(4);
			}
			// A name with neither prefix, or with nothing after the prefix, loads nothing.
			if (Utils.isEmpty(type) || Utils.isEmpty(name) || bmps==null) return;
			
			if (bmps.containsKey(name)) {
				boolean isModify = false;
				// A cached file Bitmap is replaced by a fresh decode when the file was modified
				// after the time recorded at its last decode; resource entries are always reused.
				if (type.equals("file") && file!=null && tms.containsKey(name)) {
					if (file.lastModified() > tms.get(name)) {
						isModify = true;
					}
				}
				if (!isModify) {
					bmp = bmps.get(name);
				}
			}
			// Reached on a cache miss, on a changed file, or on a null cached by an earlier failed
			// decode.
			if (bmp == null) {
				//--- 原始大小
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;	// 不返回bmp，只设置取出bmp的其它信息
				int resId = 0;
				Activity activity = (Activity)context;
				if (type.equals("file")) {
					BitmapFactory.decodeFile(name, opts);
				}else if (type.equals("res")) {
					Resources res = activity.getResources();
					String pName = activity.getPackageName();
					resId = res.getIdentifier(name, "drawable", pName);
					BitmapFactory.decodeResource(res, resId, opts);	
				}
				int outWidth = opts.outWidth;
				int outHeight = opts.outHeight;
				//--- 获取手机屏幕尺寸
				DisplayMetrics deviceDisplay = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(deviceDisplay);
				int dw = deviceDisplay.widthPixels;
				int dh = deviceDisplay.heightPixels;
				//--- 计算缩放比例
				int inSampleSize = 1;
				// 按手机屏幕尺寸
				int hr = (int)Math.ceil(outHeight/dh);
				// Both ratios use integer division, so ceil changes nothing and a ratio passes 1
				// only when the image is at least twice the screen size in that dimension: a
				// height of 4000 on a 1920-pixel screen gives hr 2, while 3000 gives 1.
				int wr = (int)Math.ceil(outWidth/dw);
				if ((hr>1) || (wr>1)) {
					inSampleSize = (hr>wr) ? hr : wr;
				}
				// 按图片控件宽度
				int sampleSize = (zoom) ? calcSampleSize(outWidth, outHeight, 0, 0) : calcSampleSize(outWidth, outHeight, width, height);
				// The larger factor is used, so the stronger of the two reductions applies.
				inSampleSize = Math.max(inSampleSize, sampleSize);
				// 返回bmp
				opts.inSampleSize = inSampleSize;
				// The second pass decodes the pixels at the chosen sample size and reuses the
				// resId found in the bounds pass for resources.
				opts.inJustDecodeBounds = false;
				Bitmap tmp = null;
				if (type.equals("file")) {
					tmp = BitmapFactory.decodeFile(name, opts);
				}else if (type.equals("res")) {
					tmp = BitmapFactory.decodeResource(context.getResources(), resId, opts);
				}

				if (tmp != null) {
					Bitmap newBmp;
					if (zoom) {
						newBmp = zoomImage(tmp,width,height);
						if (newBmp.equals(tmp)) {
							// createBitmap can return its source when no scaling is needed, so a
							// copy is made here to let tmp be recycled below without freeing the
							// cached image.
							newBmp = tmp.copy(tmp.getConfig(), true);
						}
					}else {
						newBmp = tmp.copy(tmp.getConfig(), true);
					}
					// tmp is recycled only once a separate Bitmap exists.
					if (newBmp != null) {
						tmp.recycle();
						System.gc();
						bmp = newBmp;
					}
				}

				// A failed decode caches null, and the next call decodes the image again.
				bmps.put(name, bmp);
				if (type.equals("file") && file!=null) {
					// Records the file time that later calls compare against.
					tms.put(name, file.lastModified());
				}
			}
		}
		catch (Exception ex) {
			Log.e(context.getPackageName()+".loadImage", ex.getMessage(),ex);
		}
		// A view is registered only on success, so a failed load leaves any earlier entry for that
		// view unchanged.
		if (bmp != null) {
			iv.setImageBitmap(bmp);
			ivs.put(iv, name);
		}
	}

	/**
	 * 加载资源图片，自动缩放
	 * @param iv 图片控件
	 * @param resName 文件名(不含路径)
	 */
	public void loadRes(ImageView iv, String resName) {
		loadImage(iv, "res:"+resName);
	}

	/**
	 * 加载文件图片，自动缩放
	 * @param iv 图片控件
	 * @param fileName 文件名(含路径)
	 */
	public void loadFile(ImageView iv, String fileName) {
		loadImage(iv, "file:"+fileName);
	}

	/**
	 * 加载文件图片，自动缩放
	 * @param iv 图片控件
	 * @param fileName 文件名(含路径)
	 * @param url 文件网络地址
	 * @param lastModifiedDate 最后修改日期
	 */
	public void loadUrl(final ImageView iv, final String fileName, final String url, final Date lastModifiedDate) {
		boolean needDownload = false;
		// When Utils.hasModified reports a change for this file name and date, the file is
		// downloaded without trying the local copy.
		if (Utils.hasModified(pref, fileName, lastModifiedDate)) {
			needDownload = true;
		} else {
			loadFile(iv, fileName); // 加载本地图片
			// loadImage registers the view only when it has set a Bitmap, so a mismatch means the
			// local file was absent or could not be decoded.
			if (!fileName.equals(ivs.get(iv))) {
				needDownload = true; // 加载失败，控件没有对应的图片
			}
		}
		if (needDownload) {
			HttpUtil.doDownload(context, "", url, fileName, new HttpUtilListener() {
				@Override
				public void onFinish(String msg) {
					try {
						File file = new File(fileName);
						if (file.exists()) {
							// The date is stored only when the downloaded file exists.
							Utils.setModified(pref, fileName, lastModifiedDate);
							// clear removes the old cached Bitmap and the view's entry first, so
							// loadFile decodes the new file.
							clear(iv);
							loadFile(iv, fileName); // 加载本地图片
						}
					}
					catch (Exception ex) {
						Log.e("ImageLoader", ex.getMessage(), ex);
					}
				}
				@Override
				public void onError(Exception ex) {
					Log.e(context.getClass().getName(), ex.getMessage(), ex);
				}
			});
		}
	}

	/**
	 * 判断图片控件是否已经加载过
	 * @param iv 图片控件
	 * @return 判断结果
	 */
	public boolean isLoaded(ImageView iv) {
		return ivs.containsKey(iv);
	}

	/**
	 * 获取图片控件的显示图片
	 * @param iv 图片控件
	 * @return 图片
	 */
	public Bitmap getBitmap(ImageView iv) {
		Bitmap bmp = null;
		// Looks up the unprefixed name the view was last loaded with.
		String name = ivs.get(iv);
		if (!Utils.isEmpty(name)) {
			bmp = getBitmap(name);
		}
		return bmp;
	}

	/**
	 * 从缓存获取指定图片
	 * @param name 图片名(不含前缀)
	 * @return 图片
	 */
	public Bitmap getBitmap(String name) {
		Bitmap bmp = null;
		if (bmps.containsKey(name)) {
			bmp = bmps.get(name);
		}
		return bmp;
	}

	/**
	 * 清除指定图片控件及其显示的图片
	 * @param iv 图片控件
	 */
	public void clear(ImageView iv) {
		// A bitmap that another view still shows is dropped from the cache but not recycled.
		String name = ivs.get(iv);
		// Views that were never loaded, or were already cleared, are left alone.
		if (!Utils.isEmpty(name)) {
			// The Bitmap is detached from the view before any recycle, so the view does not draw a
			// recycled Bitmap.
			iv.setImageBitmap(null);
			if (bmps.containsKey(name)) {
				Bitmap bmp = bmps.get(name);
				if (bmp != null && !bmp.isRecycled() && Collections.frequency(ivs.values(), name) == 1) {
					bmp.recycle();
				}
				bmps.remove(name);
			}
			ivs.remove(iv);
		}
	}

	/**
	 * 清除所有图片控件及其显示的图片
	 * @return void
	 */
	public void clearEx() {
		// Recycles every cached Bitmap shown by a registered view, even when views share one, then
		// empties both maps; tms keeps its file times.
		Set<ImageView> keys = ivs.keySet();
		for (ImageView iv : keys) {
			String name = ivs.get(iv);
			iv.setImageBitmap(null);
			if (bmps.containsKey(name)) {
				Bitmap bmp = bmps.get(name);
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		}
		ivs.clear();
		bmps.clear();
		System.gc();
	}
}
