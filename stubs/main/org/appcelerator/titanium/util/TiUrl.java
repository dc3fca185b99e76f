/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.util;

import java.util.ArrayList;
import java.util.List;

/** A script URL with the base it is resolved against. */
public class TiUrl {
	private static final String APP = "app://";

	public String baseUrl;
	public String url;

	public TiUrl(String url) {
		this(APP, url);
	}

	public TiUrl(String baseUrl, String url) {
		this.baseUrl = baseUrl;
		this.url = url;
	}

	/** The folder of the given script URL becomes the base. */
	public static TiUrl createProxyUrl(String url) {
		if (url == null || !url.contains("://")) {
			return new TiUrl(APP, url);
		}
		return new TiUrl(url.substring(0, url.lastIndexOf('/') + 1), url);
	}

	/** A path with a scheme stands as it is; "/" starts at the app's root; else relative to base. */
	public static String resolve(String baseUrl, String path, String scheme) {
		if (path.contains("://")) {
			return path;
		}
		String base = (baseUrl == null || path.startsWith("/")) ? APP : baseUrl;
		int split = base.indexOf("://") + 3;
		List<String> parts = new ArrayList<String>();
		for (String part : (base.substring(split) + "/" + path).split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (!part.isEmpty() && !part.equals(".")) {
				parts.add(part);
			}
		}
		return base.substring(0, split) + (base.startsWith("/", split) ? "/" : "") + String.join("/", parts);
	}
}
