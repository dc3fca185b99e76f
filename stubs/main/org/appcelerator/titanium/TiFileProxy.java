/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium;

import org.appcelerator.titanium.io.TiBaseFile;

/** A script's handle on a file. */
public class TiFileProxy {
	private final TiBaseFile baseFile;

	public TiFileProxy(TiBaseFile baseFile) {
		this.baseFile = baseFile;
	}

	public TiBaseFile getBaseFile() {
		return baseFile;
	}
}
