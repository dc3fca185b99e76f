/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll;

/** The calling script's context: here, the URL of the script that made the call. */
public class KrollInvocation {
	private final String sourceUrl;

	public KrollInvocation(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}
}
