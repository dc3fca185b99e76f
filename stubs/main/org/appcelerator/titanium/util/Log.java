/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.util;

/** Titanium's older logger: the same as org.appcelerator.kroll.common.Log. */
public class Log extends org.appcelerator.kroll.common.Log {
}
