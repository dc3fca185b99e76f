/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll;

import java.util.HashMap;

/** The dictionary a script passes to and receives from native code. */
public class KrollDict extends HashMap<String, Object> {
}
