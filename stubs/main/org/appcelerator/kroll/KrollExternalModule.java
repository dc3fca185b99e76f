/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll;

/** A module's native binding, bootstrapped by the runtime when a script first requires it. */
public interface KrollExternalModule {
	void bootstrap();
}
