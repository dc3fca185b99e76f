/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.io;

import android.net.Uri;

import java.io.File;

/** app:// paths are the app's assets under Resources/; file:// and plain paths are local files. */
public class TiFileFactory {
	public static TiBaseFile createTitaniumFile(String path, boolean stream) {
		if (path.startsWith("app://")) {
			String assetPath = "Resources/" + path.substring("app://".length());
			return new TiBaseFile(null, assetPath.replaceAll("/+", "/"));
		}
		if (path.startsWith("file://")) {
			path = Uri.parse(path).getPath();
		}
		return new TiBaseFile(new File(path), null);
	}
}
