package com.bravelix.map.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A size-bounded disk cache of bitmaps in a subfolder of the app's cache folder; the least
 * recently used entries go first when the bound is passed.
 */
public class DiskLruImageCache {
	private static final String TAG = "DiskLruImageCache";
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	private DiskLruCache diskCache;
	private final Bitmap.CompressFormat compressFormat;
	private final int compressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
			Bitmap.CompressFormat compressFormat, int quality) {
		this.compressFormat = compressFormat;
		this.compressQuality = quality;
		try {
			diskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION, VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			Log.e(TAG, "cannot open the disk cache: " + e.getMessage());
		}
	}

	/** The cache's own keys allow only [a-z0-9_-], so a key is lower-cased and others become '_'. */
	private static String diskKey(String key) {
		return key.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
	}

	public void put(String key, Bitmap bitmap) {
		if (diskCache == null) {
			return;
		}
		DiskLruCache.Editor editor = null;
		try {
			editor = diskCache.edit(diskKey(key));
			if (editor == null) {
				return;
			}
			OutputStream out = editor.newOutputStream(0);
			boolean written = bitmap.compress(compressFormat, compressQuality, out);
			out.close();
			if (written) {
				editor.commit();
				diskCache.flush();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot store " + key + ": " + e.getMessage());
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/** Returns null when the key is not in the cache. */
	public Bitmap getBitmap(String key) {
		if (diskCache == null) {
			return null;
		}
		try {
			DiskLruCache.Snapshot snapshot = diskCache.get(diskKey(key));
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			snapshot.close();
			return bitmap;
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + key + ": " + e.getMessage());
			return null;
		}
	}
}
