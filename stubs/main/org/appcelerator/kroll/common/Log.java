/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll.common;

/** Titanium's logger, handed on to android.util.Log. */
public class Log {
	public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
	/** The third argument is the log mode, e.g. "DEBUG_MODE". */
	public static void d(String tag, String msg, String mode) { android.util.Log.d(tag, msg); }
	public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
	public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
	public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }
	public static void e(String tag, String msg, Throwable t) { android.util.Log.e(tag, msg, t); }
}
