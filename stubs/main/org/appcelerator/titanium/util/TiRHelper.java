/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.util;

import org.appcelerator.titanium.TiApplication;

/** Looks up the app's resource ids by "type.name". */
public class TiRHelper {
	public static class ResourceNotFoundException extends Exception {
		public ResourceNotFoundException(String name) {
			super("resource not found: " + name);
		}
	}

	public static int getApplicationResource(String path) throws ResourceNotFoundException {
		TiApplication app = TiApplication.getInstance();
		int dot = path.indexOf('.');
		int id = dot < 0 ? 0 : app.getResources().getIdentifier(path.substring(dot + 1), path.substring(0, dot), app.getPackageName());
		if (id == 0) {
			throw new ResourceNotFoundException(path);
		}
		return id;
	}
}
