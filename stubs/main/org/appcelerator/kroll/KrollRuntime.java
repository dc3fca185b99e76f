/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll;

import android.content.Context;

import org.appcelerator.kroll.common.Log;

/**
 * The script runtime. The stand-in has no JavaScript engine: runModule logs the script it is
 * handed and runs nothing.
 */
public abstract class KrollRuntime {
	private static final String TAG = "KrollRuntime";
	private static KrollRuntime instance;

	public static void init(Context context, KrollRuntime runtime) {
		instance = runtime;
	}

	public static KrollRuntime getInstance() {
		return instance;
	}

	public void runModule(String source, String filename, Object activityProxy) {
		Log.d(TAG, "runModule " + filename + " (" + (source == null ? "no source" : source.length() + " chars")
				+ "): no JavaScript engine, nothing runs");
	}
}
