/*
 * Finds and remembers, in static fields, two directories: one for cached images and a Books folder
 * under the app's internal files directory. The Books folder is created on its first request.
 */
package com.zalvibex.books.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class FileCache {

	private static File imgCache;
	private static File booksCache;

	public static File getImageCacheFile(Context context) {
		if (imgCache == null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
				imgCache = new File(Environment.getExternalStorageDirectory(),
						"LazyList");
			imgCache = StorageUtils.getCacheDirectory(context);
		}
		return imgCache;
	}

	public static File getBooksDirectory(Context context) {
		if (booksCache == null) {
			// The Books folder is resolved once per process. Later calls return the remembered
			// File without checking that it still exists.
			booksCache = new File(context.getFilesDir(),"Books");
			if(!booksCache.exists()){
				booksCache.mkdirs();
			}
		}
		return booksCache;
	}

}
