package com.syvolin.fly360.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * A {@link com.syvolin.fly360.cache.FileCache} offers access to the application's cache directory.
 */
public class FileCache {
	private File cacheDir;

	/**
	 * Constructs a file cache whose root is the external cache directory when external storage is mounted,
	 * otherwise the internal cache directory.
	 * 
	 * @param context
	 *            Context from which to draw the cache directory.
	 */
	public FileCache(Context context) {
		// When external storage is mounted the external cache is used, otherwise the internal one.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = context.getExternalCacheDir();
		} else {
			cacheDir = context.getCacheDir();
		}

		// Either getter can return null, so only a non-null directory is created; mkdirs also
		// creates missing parents.
		if (cacheDir != null && !cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * Retrieve the cache file corresponding to the given URL.
	 * 
	 * @param url
	 *            URL for which to retrieve the cache file.
	 * @return Cache file for the given URL.
	 */
	public File getCacheFile(String url) {
		/* Convert the URL into a hash in order to form its file name. */
		String filename = String.valueOf(url.hashCode());
		// The file name is the URL's hash code in decimal, so it may start with a minus sign.
		return new File(cacheDir, filename);
	}
}
