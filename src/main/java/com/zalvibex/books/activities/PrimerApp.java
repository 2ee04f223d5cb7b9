/*
 * Application class that prepares shared state once per process before any activity runs. It gives
 * AppConfig the application context, copies the device locale's country code into
 * PrimerApi.locale, sets up the global ImageLoader, creates the database helper and records
 * network availability in BooksUtil. It also keeps the current user profile in memory for
 * activities to read and set.
 */
package com.zalvibex.books.activities;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvibex.books.R;
import com.zalvibex.books.database.DataBaseHelper;
import com.zalvibex.books.model.UserProfile;
import com.zalvibex.books.utils.BooksUtil;
import com.zalvibex.books.utils.FileCache;
import com.zalvibex.books.utils.PrimerApi;
import com.zalvibex.learnmode.config.client.AppConfig;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PrimerApp extends Application {

	private DataBaseHelper dataBaseHelper;

	/**
	 * Null until setCurrentUserProfile is called; it lives only in memory for this process.
	 */
	private UserProfile currentUserProfile;

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.setApplicationContext(getApplicationContext());
		PrimerApi.locale = getResources().getConfiguration().locale.getCountry();
		initImageLoader();
		dataBaseHelper = new DataBaseHelper(this);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		//判断是否存在网络
		if(info != null){
			BooksUtil.isNetworkConnected = cm.getActiveNetworkInfo().isAvailable();
		}

	}

	public DataBaseHelper getDataBaseHelper() {
		return dataBaseHelper;
	}

	private void initImageLoader() {
		// Images are not cached in memory, only on disk, and the nobook drawable is shown while
		// loading, for an empty URI and on failure.
		DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.nobook)
				.showImageForEmptyUri(R.drawable.nobook)
				.showImageOnFail(R.drawable.nobook)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultDisplayImageOptions)
				.diskCache(
						new UnlimitedDiscCache(FileCache.getImageCacheFile(this)))
				.threadPoolSize(3).diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(1000).build();
		ImageLoader.getInstance().init(config);
	}

	public UserProfile getCurrentUserProfile() {
		return currentUserProfile;
	}

	public void setCurrentUserProfile(UserProfile currentUserProfile) {
		this.currentUserProfile = currentUserProfile;
	}
}
