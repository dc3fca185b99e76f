/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.appcelerator.titanium.TiApplication;

/** A local file, or an app asset when assetPath is given. */
public class TiBaseFile {
	private final File file;
	private final String assetPath;

	public TiBaseFile(File file, String assetPath) {
		this.file = file;
		this.assetPath = assetPath;
	}

	public File getNativeFile() {
		return file;
	}

	public InputStream getInputStream() throws IOException {
		if (assetPath != null) {
			return TiApplication.getInstance().getAssets().open(assetPath);
		}
		return new FileInputStream(file);
	}
}
