package com.bravelix.environment2;

import java.io.File;

/**
 * The secondary external storage of devices below API 19, such as an SD card: the first readable
 * folder that the system lists in SECONDARY_STORAGE (folders separated by ':').
 */
public class Environment2 {

	public static boolean isSecondaryExternalStorageAvailable() {
		return findSecondaryExternalStorage() != null;
	}

	public static File getSecondaryExternalStorageDirectory() throws NoSecondaryStorageException {
		File directory = findSecondaryExternalStorage();
		if (directory == null) {
			throw new NoSecondaryStorageException();
		}
		return directory;
	}

	private static File findSecondaryExternalStorage() {
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				File directory = new File(path);
				if (!path.isEmpty() && directory.isDirectory() && directory.canRead()) {
					return directory;
				}
			}
		}
		return null;
	}
}
