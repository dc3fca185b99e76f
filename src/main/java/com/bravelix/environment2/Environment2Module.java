/*
 * Resolves storage directory paths and free space for JavaScript callers. The internal-flash path
 * uses primary external storage when it is writable, and otherwise on API 19+ the first
 * app-specific external files directory. The SD card path uses the second app-specific directory
 * on API 19+, or Environment2 secondary storage on older releases. The megabyte getters resolve a
 * path first, then convert the free space reported by StatFs, falling back to 0 when no path was
 * found.
 */
package com.bravelix.environment2;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="Environment2", id="com.bravelix.environment2")
public class Environment2Module extends KrollModule
{

	// Standard Debugging variables
	private static final String TAG = "Environment2Module";

	public Environment2Module()
	{
		super();
	}

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app)
	{
		Log.d(TAG, "inside onAppCreate");
	}

	
	/**
	 * Returns null when nothing writable is found; below API 19 only the primary storage check is
	 * made.
	 */
	public String getInternalFlashDirectory() {
		String directory = null;
		File internalStorage = Environment.getExternalStorageDirectory();
		if (internalStorage.canWrite()) {
			directory = internalStorage.getPath();
		}
		else if (Build.VERSION.SDK_INT >= 19) {
			TiApplication appContext = TiApplication.getInstance();
			
			File[] externalFiles = appContext.getExternalFilesDirs(null);
			// Entries of getExternalFilesDirs can be null while that storage is unavailable, so
			// the entry is null-checked before use.
			if (externalFiles[0] != null && externalFiles[0].canWrite()) {
				directory = externalFiles[0].getPath();
			}
		}
		return directory;
	}
	
	public String getSdCardDirectory() {
		String directory = null;
		if(Build.VERSION.SDK_INT >= 19) {
			TiApplication appContext = TiApplication.getInstance();
			File[] externalFiles = appContext.getExternalFilesDirs(null);			
			// A device without removable storage reports one entry, so requiring at least two
			// keeps the index in range.
			if (externalFiles.length >= 2 && externalFiles[1] != null) {
				directory = externalFiles[1].getPath();
			}
		}
		else if(Environment2.isSecondaryExternalStorageAvailable()) {
			File sdcardStorage;
			try {
				sdcardStorage = Environment2.getSecondaryExternalStorageDirectory();
			} catch (NoSecondaryStorageException e) {
				// This should never happen as we check for availability before trying to access it.
				return directory;
			}
			directory = sdcardStorage.getPath();
		}
		return directory;
	}
	
	public int getInternalFlashAvailableMb() {
		String internalFlashDirectory = getInternalFlashDirectory();
		// Returning 0 for a null path keeps StatFs from being built without a directory.
		return (internalFlashDirectory == null)? 0 : getAvailableSpaceMB(getInternalFlashDirectory());
	}
	
	public int getSdCardAvailableMb() {
		String externalSdCard = getSdCardDirectory();
		// Both null and empty paths count as no SD card and yield 0 MB.
		return (externalSdCard == null || externalSdCard.isEmpty())? 0 : getAvailableSpaceMB(externalSdCard);
	}
	
	private int getAvailableSpaceMB(String directoryPath) {
		StatFs stat = new StatFs(directoryPath);
		// Casting to double before multiplying avoids int overflow, e.g. 500000 blocks × 4096
		// bytes = 2048000000 bytes.
		double availableSpaceInBytes = (double) stat.getAvailableBlocks() * stat.getBlockSize();
		// Dividing by 1024×1024 and truncating gives whole megabytes, e.g. 2048000000 bytes → 1953
		// MB.
		return (int)(availableSpaceInBytes / 1048576);
	}
	
	// Methods
	@Kroll.method
	public String example()
	{
		// Exposed to JavaScript as a module method and returns a fixed string.
		Log.d(TAG, "example called");
		return "hello world";
	}
	
	// Properties
	@Kroll.getProperty
	public String getExampleProp()
	{
		Log.d(TAG, "get example property");
		return "hello world";
	}

	@Kroll.setProperty
	public void setExampleProp(String value) {
		// Only logs the value, so the getter keeps returning its fixed string.
		Log.d(TAG, "set example property: " + value);
	}
}
