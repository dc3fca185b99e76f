package com.bravelix.map.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import org.appcelerator.titanium.TiApplication;

/**
 * The device's storage roots: the primary shared storage, internal unless Android says it is
 * removable, then each removable volume (secondary storage) as external. Each call starts afresh.
 */
public class StorageOptions {
	public static int count = 0;
	public static String[] paths = new String[0];
	public static boolean[] typeIsExternal = new boolean[0];

	public static void determineStorageOptions() {
		ArrayList<String> found = new ArrayList<String>();
		found.add(Environment.getExternalStorageDirectory().getPath());
		boolean primaryRemovable = Environment.isExternalStorageRemovable();

		if (Build.VERSION.SDK_INT >= 19) {
			// Entries after the first are the app's folders on secondary volumes, or null while a
			// volume is not mounted; the volume's root is the part before "/Android/".
			File[] appDirs = TiApplication.getInstance().getExternalFilesDirs(null);
			for (int i = 1; i < appDirs.length; i++) {
				if (appDirs[i] != null) {
					String path = appDirs[i].getPath();
					int appPart = path.indexOf("/Android/");
					found.add(appPart > 0 ? path.substring(0, appPart) : path);
				}
			}
		} else {
			// Older devices list their secondary volumes in SECONDARY_STORAGE, separated by ':'.
			String secondary = System.getenv("SECONDARY_STORAGE");
			if (secondary != null) {
				for (String path : secondary.split(":")) {
					if (new File(path).canRead()) {
						found.add(path);
					}
				}
			}
		}

		count = found.size();
		paths = found.toArray(new String[count]);
		typeIsExternal = new boolean[count];
		typeIsExternal[0] = primaryRemovable;
		for (int i = 1; i < count; i++) {
			typeIsExternal[i] = true;
		}
	}
}
