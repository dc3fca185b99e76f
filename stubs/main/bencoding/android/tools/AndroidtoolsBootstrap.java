/*
 * Stand-in for the Titanium module bencoding.android.tools (Android tools), outside code that can't be had: only
 * the members that this project calls.
 */
package bencoding.android.tools;

import org.appcelerator.kroll.KrollExternalModule;

/** The module's native binding; a script's first require would bootstrap it. */
public class AndroidtoolsBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
