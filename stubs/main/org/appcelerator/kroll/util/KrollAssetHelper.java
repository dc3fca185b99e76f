/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
			try (InputStream in = TiApplication.getInstance().getAssets().open(path)) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}
}
