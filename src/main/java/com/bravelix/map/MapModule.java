/*
 * Native Titanium module that extracts zip archives into a directory and reports storage paths and
 * sizes. When the app is created, onAppCreate asks StorageOptions to determine the device storage.
 * The path getters later scan its static count, typeIsExternal and paths tables and return the
 * first match. The size getters feed that path into a StatFs query, so a volume with no path
 * yields 0 rather than an error.
 */
package com.bravelix.map;

import android.os.StatFs;

import com.bravelix.map.util.StorageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="MapUtils", id="com.bravelix.map")
public class MapModule extends KrollModule
{

	// Standard Debugging variables
	private static final String TAG = "MapUtilsModule";
	// Debug flag
	private static final boolean DBG = false;

	public MapModule()
	{
		super();
	}

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app)
	{
		// put module init code that needs to run when the application is created
		Log.d(TAG, "inside onAppCreate");
		StorageOptions.determineStorageOptions();
	}

	// Properties
	public String getExampleProp()
	{
		Log.d(TAG, "get example property");
		return "hello world";
	}

	public void setExampleProp(String value) {
		Log.d(TAG, "set example property: " + value);
	}

	// Methods
	@Kroll.method
	public String example()
	{
		Log.d(TAG, "example called");
		return "hello world";
	}
	
	@Kroll.method
	public String ziptest(String sourcefile, String dirout) throws IOException
	{

		int plen = ("file://").length();
		sourcefile = sourcefile.substring(plen);
		dirout = dirout.substring(plen);
		
		return sourcefile;
	}
	
	@Kroll.method
	public void extractZip(String sourcefile, String dirout) throws IOException
	{
		int plen = ("file://").length();
		if (sourcefile.startsWith("file://")) {
			sourcefile = sourcefile.substring(plen);
		}
		if (dirout.startsWith("file://")) {
			dirout = dirout.substring(plen);
		}		
			

		File f = new File(sourcefile);
		// A missing archive is logged and ends the call quietly, with nothing thrown to the
		// caller.
		if (!f.exists()) {
			Log.d(TAG, "File not exist : " + sourcefile + "!");
			return;
		}
		
		ZipInputStream in = new ZipInputStream(new FileInputStream(sourcefile));
		byte[] buf = new byte[8096];

		// The canonical output path gets a trailing separator so the prefix test below compares
		// whole directory names; without it "/data/out" would also match an entry resolving to
		// "/data/out2/x".
		String outDirPath = new File(dirout).getCanonicalPath();
		if (!outDirPath.endsWith(File.separator)) {
			outDirPath += File.separator;
		}

		try {
			int filesUnzipped = 0;
			ZipEntry ze = null;
			while ((ze = in.getNextEntry()) != null) {
				String name = ze.getName();
				// entries that would land outside the output directory are skipped
				if (name.length() > 0 && new File(dirout, name).getCanonicalPath().startsWith(outDirPath)) {
					if (ze.isDirectory()) {
						File d = new File(dirout, name);
						d.mkdirs();
					}
					else {
						FileOutputStream fos = null;
						try {
						    new File(dirout, name).getParentFile().mkdirs();
						    fos = new FileOutputStream(new File(dirout, name));
						    int c;
						    // read yields only the current entry's data and returns -1 at its end,
						    // so each output file receives just its own bytes before closeEntry
						    // advances to the next entry.
						    while ((c = in.read(buf)) != -1) {
						        fos.write(buf, 0, c);
						    }
						    filesUnzipped++;
						}
						finally {
						    if (fos != null) {
						        try {
						            fos.close();
						        }
						        catch (Throwable t) {
						            /* ignore */
						        }
						    }
						}
					}
				}
				in.closeEntry();
			}
			if (filesUnzipped > 0) {
				Log.d(TAG, Integer.toString(filesUnzipped) + "Files unzipped.");
			}
		} finally {
			// The archive is closed on every path, an error included.
			in.close();
		}
	}	

	public String getInternalFlashPath() {
		for (int i = 0; i < StorageOptions.count; i++)
			if (!StorageOptions.typeIsExternal[i])
				return StorageOptions.paths[i];

		return null;
	}

	public String getExternalSdCardPath() {
		for (int i = 0; i < StorageOptions.count; i++)
			if (StorageOptions.typeIsExternal[i])
				return StorageOptions.paths[i];

		return null;
	}

	private long getPathSize(String path, boolean getOnlyFreeSize) { 
		if (path == null)
			return 0;

		StatFs st = new StatFs(path);
		long blockSize = st.getBlockSize();
		// blockSize is held as a long, so the product is computed in 64 bits; e.g. 4096-byte
		// blocks times 1,000,000 available blocks gives 4,096,000,000 bytes, which is beyond the
		// int range.
		return blockSize * (getOnlyFreeSize ? (long) st.getAvailableBlocks() : st.getBlockCount());
	}

	public long getInternalFlashSize(boolean getOnlyFreeSize) {
		return getPathSize(getInternalFlashPath(), getOnlyFreeSize);
	}

	public long getExternalSdCardSize(boolean getOnlyFreeSize) {
		return getPathSize(getExternalSdCardPath(), getOnlyFreeSize);
	}

}
