/*
 * Sets up the shared ImageLoader singleton once at application start, sized to the screen. It
 * chooses between two configurations depending on whether a cache directory is available.
 */
package com.peltenor.sdk.ui;

import android.app.Application;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Common implementation of application object.
 * If your application object extends from this class, make sure to add following line:
 * <b>super.onCreate();</b>
 * At the beginning of your application object's <b>onCreate</b> method implementation
 * 
 */
public class PeltenorSDKUIApplication extends Application {
	public static final String TAG = PeltenorSDKUIApplication.class
			.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();

		ImageLoader imageLoader = ImageLoader.getInstance();

		// The screen size caps the dimensions of decoded bitmaps kept in the memory cache.
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;

		ImageLoaderConfiguration icConfig = null;
		File path = StorageUtils.getCacheDirectory(this);
		// With no cache directory, the memory cache gets 4 MB (4,194,304 bytes) and no disk cache
		// size is set. Otherwise memory gets 2 MB and a 300 MB (314,572,800 bytes) disk cache is
		// configured.
		if (path == null) {
			icConfig = new ImageLoaderConfiguration.Builder(
					this.getApplicationContext())
					.memoryCacheExtraOptions(w, h)
					.threadPoolSize(5)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new UsingFreqLimitedMemoryCache(4 * 1024 * 1024)) 
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple()) 
					.build();
		} else {
			icConfig = new ImageLoaderConfiguration.Builder(
					this.getApplicationContext())
					.memoryCacheExtraOptions(w, h)
					.threadPoolSize(5)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) 
					.diskCacheSize(300 * 1024 * 1024)
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
					.build();
		}
		// The adapters call ImageLoader.getInstance().displayImage while binding rows, so this
		// configuration has to be in place before the first view is bound.
		imageLoader.init(icConfig);
	}
}
