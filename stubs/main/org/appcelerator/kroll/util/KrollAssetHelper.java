/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.appcelerator.titanium.TiApplication;

/** Reads the app's scripts: from the asset crypt when one holds the path, else from the assets. */
public class KrollAssetHelper {
	private static final String RESOURCES = "Resources/";
	private static AssetCrypt assetCrypt;

	public interface AssetCrypt {
		String readAsset(String path);
	}

	public static void setAssetCrypt(AssetCrypt crypt) {
		assetCrypt = crypt;
	}

	public static AssetCrypt getAssetCrypt() {
		return assetCrypt;
	}

	public static String readAsset(String path) {
		if (assetCrypt != null) {
			String source = assetCrypt.readAsset(path.startsWith(RESOURCES) ? path.substring(RESOURCES.length()) : path);
			if (source != null) {
				return source;
			}
		}
		try {
			InputStream in = TiApplication.getInstance().getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
